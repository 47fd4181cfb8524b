/*
 * Edits the YouTube channel handle and switches the YouTube connection on or off. The handle is
 * copied into the config before each button acts and again when the screen is removed. Conectar
 * and the toggle both save, relabel the toggle and ask PlatformManager to reconnect YouTube, and
 * Conectar also turns YouTube on.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.model.Platform;
import com.telsanix.platform.PlatformManager;
import com.telsanix.screen.widget.TokenInputWidget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** YouTube: the channel (@handle or UC… id) whose live chat is read, ON/OFF, Conectar and back. */
public class YouTubeAuthScreen extends AbstractPlatformAuthScreen {
    /**
     * Read by saveFields on each button press and on removal.
     */
    private TokenInputWidget handleField;
    private Button toggleBtn;

    public YouTubeAuthScreen(Screen parent) {
        super(Component.translatable("telsanix.screen.youtube.title"), parent, 320, 160, 0xFFFF0000);
    }

    @Override
    protected void init() {
        int pt = panelTop(), fx = fieldX(), fw = fieldW();
        // The field sits 12 pixels under its label, which is drawn at 40.
        handleField = new TokenInputWidget(fx, pt + 52, fw, 20, Component.literal("Canal"));
        handleField.setMasked(false);
        handleField.setMaxLength(100);
        handleField.setValue(ConfigManager.get().youtube.channelHandle);
        handleField.setHint(Component.literal("@MiCanal o UC..."));
        addRenderableWidget(handleField);

        // The buttons sit 12 pixels below the field; a field width of 280 gives halves of 138.
        int btnY = pt + 84, halfW = (fw - 4) / 2;
        addRenderableWidget(Button.builder(Component.literal("§aConectar"), btn -> connectChannel())
                .bounds(fx, btnY, halfW, 20).build());
        toggleBtn = addRenderableWidget(Button.builder(toggleLabel(ConfigManager.get().youtube.enabled), btn -> toggleEnabled())
                .bounds(fx + halfW + 4, btnY, halfW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("< Volver"), btn -> minecraft.gui.setScreen(parent))
                .bounds(fx, btnY + 26, fw, 20).build());

        // Only the drawing is hidden; saveFields still reads the real text.
        if (ConfigManager.get().streamerMode) handleField.setForceHidden(true);
    }

    private static Component toggleLabel(boolean on) {
        return Component.literal(on ? "§aYouTube ON" : "§cYouTube OFF");
    }

    /**
     * Saves the handle, enables YouTube and reconnects, unless the handle is empty.
     */
    private void connectChannel() {
        saveFields();
        String handle = handleField.getValue().trim();
        // This check comes after saveFields, so an empty handle is still in the in-memory config
        // but is not saved to disk here.
        if (handle.isEmpty()) { setStatusError("Escribe el @handle del canal primero"); return; }
        ConfigManager.get().youtube.enabled = true;
        ConfigManager.save();
        toggleBtn.setMessage(toggleLabel(true));
        PlatformManager.INSTANCE.reconnect(Platform.YOUTUBE);
        // Shows the handle trimmed but otherwise as typed.
        setStatusOk("✓ Buscando el directo de " + handle);
    }

    private void toggleEnabled() {
        saveFields();
        // The new state is the stored flag flipped, and the label is set from it so the two agree.
        boolean now = !ConfigManager.get().youtube.enabled;
        ConfigManager.get().youtube.enabled = now;
        ConfigManager.save();
        toggleBtn.setMessage(toggleLabel(now));
        // A reconnect is requested whether YouTube is being turned on or off.
        PlatformManager.INSTANCE.reconnect(Platform.YOUTUBE);
        if (now) setStatusWarn("Reconectando...");
        else setStatus("YouTube desactivado", 0xFF888888);
    }

    private void saveFields() {
        // Only updates the in-memory config; each caller saves it.
        ConfigManager.get().youtube.channelHandle = handleField.getValue().trim();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int cx = width / 2, pt = panelTop();
        // Text is drawn before the base class's render state, so its drawing follows.
        context.centeredText(font, Component.literal("§c■ §fYouTube Live Chat"), cx, pt + 8, 0xFFFFFFFF);
        context.centeredText(font, Component.literal("§7Lee el chat del directo actual del canal"), cx, pt + 20, 0xFF888888);
        context.text(font, Component.literal("§7Canal (@handle o ID):"), fieldX(), pt + 40, 0xFFFFFFFF);
        drawStatusLine(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public void removed() {
        // Keeps an edited handle even when no button was pressed.
        saveFields();
        ConfigManager.save();
    }
}
