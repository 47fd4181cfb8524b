/*
 * Same pattern for the poll widget: get reads pollX, pollY, pollWidth and pollScale as floats in
 * that order, set stores the edited values back into the live overlay config, and three sample
 * poll lines fill the preview.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;

import net.minecraft.client.gui.screens.Screen;

/** Position, width and scale of the poll widget (pollX / pollY / pollWidth / pollScale). */
public class PollPositionScreen extends WidgetPositionScreen {

    public PollPositionScreen(Screen parent) {
        super("Posición de la Encuesta", parent, 0xFFFFAA00);
    }

    @Override
    protected float[] get() {
        OverlayConfig o = ConfigManager.get().overlay;
        return new float[] { o.pollX, o.pollY, o.pollWidth, o.pollScale };
    }

    @Override
    protected void set(float[] v) {
        OverlayConfig o = ConfigManager.get().overlay;
        o.pollX = v[X]; o.pollY = v[Y]; o.pollWidth = (int) v[W]; o.pollScale = v[S];
    }

    /**
     * 3 * 11 + 8 = 41: three rows of 11, one for each sample line, plus 8.
     */
    @Override
    protected int previewHeight() { return 3 * 11 + 8; }

    @Override
    protected String[] sampleLines() {
        return new String[] { "§6§lEncuesta: §f¿Qué construimos?", "§f1. Castillo §7— 60%", "§f2. Granja §7— 40%" };
    }
}
