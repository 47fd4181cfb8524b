/*
 * Edits the chat overlay's x, y, width and scale through the shared widget-position screen: get
 * hands the four values over as floats, set writes them back into the live config, and the preview
 * shows three sample chat lines.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;

import net.minecraft.client.gui.screens.Screen;

/** Position, width and scale of the chat overlay (overlay x / y / width / scale). */
public class OverlayPositionScreen extends WidgetPositionScreen {

    public OverlayPositionScreen(Screen parent) {
        super("Posición del Chat", parent, 0xFF55AAFF);
    }

    @Override
    protected float[] get() {
        OverlayConfig o = ConfigManager.get().overlay;
        return new float[] { o.x, o.y, o.width, o.scale };
    }

    @Override
    protected void set(float[] v) {
        OverlayConfig o = ConfigManager.get().overlay;
        // The width cast drops any fraction, so 250.7 is stored as 250.
        o.x = v[X]; o.y = v[Y]; o.width = (int) v[W]; o.scale = v[S];
    }

    @Override
    protected int previewHeight() { return 3 * 11 + 8; }

    @Override
    protected String[] sampleLines() {
        return new String[] { "§5[T] §dusuario1§f: ¡hola chat!", "§a[K] §busuario2§f: buen stream", "§c[Y] §eusuario3§f: gg" };
    }
}
