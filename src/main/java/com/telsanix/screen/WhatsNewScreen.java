/*
 * Shows the version's notes as a vertically centred block with a confirm button under it. The
 * notes are read once when the screen is created, and topY sizes the block from their count, so
 * the title, the lines and the button move together.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.update.WhatsNewLoader;
import com.telsanix.util.ModInfo;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * This version's notes. Closing (button or Esc) marks the version seen, saves and returns to the
 * parent, the main menu that opened it.
 */
public class WhatsNewScreen extends AbstractNexusScreen {

    private final Screen parent;
    /**
     * Read once per screen, so layout and drawing use the same list.
     */
    private final List<String> notes = WhatsNewLoader.notes();

    public WhatsNewScreen(Screen parent) {
        super(Component.literal("Novedades de TelsaNix"));
        this.parent = parent;
    }

    /**
     * The block is 12 pixels per note plus 50; for example, 5 notes give 110, so the top sits 55
     * pixels above the middle.
     */
    private int topY() { return height / 2 - (notes.size() * 12 + 50) / 2; }

    @Override
    protected void init() {
        standardButton(Component.literal("§a✓ Entendido"), width / 2 - 60, topY() + notes.size() * 12 + 30, 120, btn -> onClose());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int y = topY();
        drawTitle(ctx, y);
        int x = width / 2 - 200;
        for (int i = 0; i < notes.size(); i++) {
            String line = notes.get(i);
            // Lines starting with "- " are drawn as grey bullets with the dash removed, and other
            // lines are drawn unchanged.
            String shown = line.startsWith("- ") ? "§7• §f" + line.substring(2) : line;
            ctx.text(font, Component.literal(shown), x, y + 20 + i * 12, 0xFFFFFFFF);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // The running version is stored as seen before the parent screen returns.
        ConfigManager.get().lastSeenWhatsNewVersion = ModInfo.version();
        ConfigManager.save();
        minecraft.gui.setScreen(parent);
    }
}
