/*
 * Adapts the shared position editor to overlay.music. get and set move x, y, width and scale
 * through a four-float array indexed by X, Y, W and S. The preview uses the real widget renderer
 * with a sample title and artist.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.render.MusicWidgetRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** Position, width and scale of the music widget (overlay.music), previewed with a sample song. */
public class MusicPositionScreen extends WidgetPositionScreen {

    public MusicPositionScreen(Screen parent) {
        super("Posición del Widget de Música", parent, 0xFFFF7A1A);
    }

    private static OverlayConfig.MusicWidgetConfig music() { return ConfigManager.get().overlay.music; }

    @Override
    protected float[] get() {
        OverlayConfig.MusicWidgetConfig m = music();
        return new float[] { m.x, m.y, m.width, m.scale };
    }

    @Override
    protected void set(float[] v) {
        OverlayConfig.MusicWidgetConfig m = music();
        // Width is stored as an int, so a value such as 180.7 is truncated to 180.
        m.x = v[X]; m.y = v[Y]; m.width = (int) v[W]; m.scale = v[S];
    }

    @Override
    protected int previewHeight() { return MusicWidgetRenderer.widgetHeight(music()); }

    @Override
    protected void renderPreview(GuiGraphicsExtractor ctx) {
        MusicWidgetRenderer.renderSnapshot(ctx, music(), "Canción de ejemplo", "Artista");
    }
}
