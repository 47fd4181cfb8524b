/*
 * Edits role name colours in ConfigManager's overlay section. Each role is addressed by its index
 * in ROLES; the four switch helpers map 0 to 3 onto the broadcaster, moderator, VIP and subscriber
 * fields, so the ROLES order and the switch cases must stay in step. Toggles and valid hex edits
 * write the config at once, and onClose only saves it. The render pass reads the same helpers to
 * paint a swatch and a sample name for each row.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Name colours by role (highlightRoles): for streamer, moderator, VIP and subscriber an on/off
 * switch (roleEnabled*) and the colour as RRGGBB hex, shown on a sample name. Saved on leaving.
 */
public class RoleColorsScreen extends AbstractNexusScreen {

    private static final int PANEL_W = 300;
    private static final String[] ROLES = { "Streamer", "Moderador", "VIP", "Suscriptor" };

    private final Screen parent;

    public RoleColorsScreen(Screen parent) {
        super(Component.literal("Colores de Rol"));
        this.parent = parent;
    }

    private static OverlayConfig cfg() { return ConfigManager.get().overlay; }

    private int topY() { return height / 2 - 100; }

    private static int color(int i) {
        OverlayConfig c = cfg();
        // Any index other than 0, 1 or 2 falls to the subscriber field, as in the other three
        // helpers.
        return switch (i) {
            case 0 -> c.roleColorBroadcaster;
            case 1 -> c.roleColorModerator;
            case 2 -> c.roleColorVip;
            default -> c.roleColorSubscriber;
        };
    }

    private static void setColor(int i, int rgb) {
        OverlayConfig c = cfg();
        switch (i) {
            case 0 -> c.roleColorBroadcaster = rgb;
            case 1 -> c.roleColorModerator = rgb;
            case 2 -> c.roleColorVip = rgb;
            default -> c.roleColorSubscriber = rgb;
        }
    }

    private static boolean enabled(int i) {
        OverlayConfig c = cfg();
        return switch (i) {
            case 0 -> c.roleEnabledBroadcaster;
            case 1 -> c.roleEnabledModerator;
            case 2 -> c.roleEnabledVip;
            default -> c.roleEnabledSubscriber;
        };
    }

    private static void setEnabled(int i, boolean v) {
        OverlayConfig c = cfg();
        switch (i) {
            case 0 -> c.roleEnabledBroadcaster = v;
            case 1 -> c.roleEnabledModerator = v;
            case 2 -> c.roleEnabledVip = v;
            default -> c.roleEnabledSubscriber = v;
        }
    }

    @Override
    protected void init() {
        int x = (width - PANEL_W) / 2, y = topY();
        // Master switch: the per-role switches affect the sample name only while this is on.
        Supplier<Component> all = () -> Component.literal("Colorear nombres por rol: " + (cfg().highlightRoles ? "§aON" : "§cOFF"));
        syncLabel(standardButton(all.get(), x, y + 20, PANEL_W, btn -> cfg().highlightRoles = !cfg().highlightRoles), all);

        for (int i = 0; i < ROLES.length; i++) {
            // Rows are 26 pixels apart, starting at y + 64. role is copied to a final local so
            // each lambda keeps its own index.
            int role = i, ry = y + 64 + i * 26;
            Supplier<Component> text = () -> Component.literal(ROLES[role] + ": " + (enabled(role) ? "§aON" : "§cOFF"));
            syncLabel(standardButton(text.get(), x, ry, 120, btn -> setEnabled(role, !enabled(role))), text);
            EditBox hex = addRenderableWidget(new EditBox(font, x + 126, ry + 2, 70, 16, Component.literal("Color " + ROLES[role])));
            // Seven characters leave room for an optional leading # before the six hex digits.
            hex.setMaxLength(7);
            // Alpha bits are masked off so the field shows exactly six digits.
            hex.setValue(String.format("%06X", color(role) & 0xFFFFFF));
            hex.setResponder(v -> {
                // The colour is written only when the text is six hex digits after an optional #,
                // so #FF8800 stores 0xFF8800. Anything else turns the text red and leaves the
                // stored colour as it was.
                String h = v.startsWith("#") ? v.substring(1) : v;
                boolean ok = h.matches("[0-9a-fA-F]{6}");
                if (ok) setColor(role, Integer.parseInt(h, 16));
                hex.setTextColor(ok ? 0xFFE0E0E0 : 0xFFFF5555);
            });
        }
        standardButton(Component.translatable("telsanix.screen.config.btn.save_return"), width / 2 - 70, y + 180, 140, btn -> onClose());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int x = (width - PANEL_W) / 2, y = topY();
        drawTitle(ctx, y);
        drawSectionHeader(ctx, "ROL · COLOR (RRGGBB) · EJEMPLO", x, y + 50);
        for (int i = 0; i < ROLES.length; i++) {
            // Stored colours carry no alpha, so 0xFF000000 is ORed in to draw them opaque.
            int ry = y + 64 + i * 26, rgb = 0xFF000000 | color(i);
            ctx.fill(x + 202, ry + 2, x + 218, ry + 18, rgb);
            // The sample name takes the role colour only when both the role's switch and the
            // master switch are on; otherwise it is white.
            ctx.text(font, Component.literal("usuario"), x + 224, ry + 6, enabled(i) && cfg().highlightRoles ? rgb : 0xFFFFFFFF);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        ConfigManager.save();
        minecraft.gui.setScreen(parent);
    }
}
