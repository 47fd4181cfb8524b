/*
 * Edits the notification settings in ConfigManager's overlay section. The on/off toggles and the
 * volume slider write the config at once through getter and setter lambdas. The three sound id
 * fields are read back only in onClose, where each is parsed and kept only if valid, and then the
 * config is saved. The ▶ buttons play the typed id at once through preview, whose outcome appears
 * in the status line under the panel.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Subscription / donation notices in the overlay, and the sounds for mentions, subscriptions and
 * donations: on/off, the sound id (with ▶ to hear it) and the volume. Saved on leaving.
 */
public class NotificationsScreen extends AbstractNexusScreen {

    private static final int PANEL_W = 300;

    private final Screen parent;
    private EditBox mentionField, subField, donationField;
    /**
     * Result of the last preview, drawn at y + 186; empty until a sound is tried.
     */
    private String status = "";

    public NotificationsScreen(Screen parent) {
        super(Component.literal("Notificaciones"));
        this.parent = parent;
    }

    private static OverlayConfig cfg() { return ConfigManager.get().overlay; }

    private int topY() { return height / 2 - 110; }

    @Override
    protected void init() {
        OverlayConfig c = cfg();
        // Two toggles share the 300-pixel row: each is (300 - 6) / 2 = 147 wide, with a 6-pixel
        // gap.
        int x = (width - PANEL_W) / 2, y = topY();
        int half = (PANEL_W - 6) / 2;
        toggle("Avisos de suscripción", x, y + 28, half, () -> cfg().notifySubscriptions, v -> cfg().notifySubscriptions = v);
        toggle("Avisos de donación", x + half + 6, y + 28, half, () -> cfg().notifyDonations, v -> cfg().notifyDonations = v);

        mentionField  = soundRow("Mención", y + 72, c.mentionSoundId, () -> cfg().mentionSound, v -> cfg().mentionSound = v);
        subField      = soundRow("Suscripción", y + 96, c.subSoundId, () -> cfg().subSound, v -> cfg().subSound = v);
        donationField = soundRow("Donación", y + 120, c.donationSoundId, () -> cfg().donationSound, v -> cfg().donationSound = v);

        addRenderableWidget(new VolumeSlider(x, y + 148, PANEL_W, c.mentionVolume));
        standardButton(Component.translatable("telsanix.screen.config.btn.save_return"), width / 2 - 70, y + 200, 140, btn -> onClose());
    }

    private void toggle(String label, int x, int y, int w, BooleanSupplier get, Consumer<Boolean> set) {
        // The label is rebuilt from the config on every call. After a click flips the value
        // through set, the same supplier yields the new state.
        Supplier<Component> text = () -> Component.literal(label + ": " + (get.getAsBoolean() ? "§aON" : "§cOFF"));
        syncLabel(standardButton(text.get(), x, y, w, btn -> set.accept(!get.getAsBoolean())), text);
    }

    private EditBox soundRow(String label, int y, String id, BooleanSupplier get, Consumer<Boolean> set) {
        int x = (width - PANEL_W) / 2;
        toggle(label, x, y, 110, get, set);
        // Each row has a 110-pixel toggle, then the id field from x + 114, which is 300 - 114 - 30
        // = 156 wide, then a 26-pixel play button at the right edge.
        EditBox f = addRenderableWidget(new EditBox(font, x + 114, y + 2, PANEL_W - 114 - 30, 16, Component.literal("ID " + label)));
        f.setMaxLength(128);
        f.setValue(id);
        standardButton(Component.literal("▶"), x + PANEL_W - 26, y, 26, "Escuchar este sonido",
                btn -> preview(f.getValue(), f == mentionField ? cfg().mentionVolume : 1.0f));
        return f;
    }

    /** Plays the sound id through the game's sound manager, as loud as the chat plays it (mentions at mentionVolume). */
    private void preview(String id, float volume) {
        try {
            // Pitch is fixed at 1.0. A malformed id makes Identifier.parse throw, and the catch
            // turns that into the red status.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvent.createVariableRangeEvent(Identifier.parse(id.trim())), 1.0f, volume));
            status = "§7▶ " + id.trim();
        } catch (RuntimeException e) {
            status = "§cID de sonido inválido: " + id.trim();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int x = (width - PANEL_W) / 2, y = topY();
        drawTitle(ctx, y);
        drawSectionHeader(ctx, "AVISOS EN EL OVERLAY", x, y + 16);
        drawSectionHeader(ctx, "SONIDOS", x, y + 60);
        drawHint(ctx, "ID de sonido, p. ej. minecraft:block.note_block.bell", x, y + 174);
        ctx.text(font, Component.literal(status), x, y + 186, 0xFFFFFFFF);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        OverlayConfig c = cfg();
        // Only a valid id replaces the current sound; a blank or broken one keeps it.
        c.mentionSoundId  = idOr(mentionField, c.mentionSoundId);
        c.subSoundId      = idOr(subField, c.subSoundId);
        c.donationSoundId = idOr(donationField, c.donationSoundId);
        ConfigManager.save();
        minecraft.gui.setScreen(parent);
    }

    private static String idOr(EditBox field, String current) {
        try {
            // Parsing also normalises the text: block.note_block.bell is stored as
            // minecraft:block.note_block.bell.
            return Identifier.parse(field.getValue().trim()).toString();
        } catch (RuntimeException e) {
            return current;
        }
    }

    /** mentionVolume, 0–100 %. */
    private static final class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int w, float volume) {
            super(x, y, w, 20, Component.empty(), volume);
            updateMessage();
        }

        @Override
        protected void updateMessage() { setMessage(Component.literal("Volumen de mención: " + Math.round(value * 100) + "%")); }

        @Override
        protected void applyValue() { cfg().mentionVolume = Math.round(value * 100) / 100f; }
    }
}
