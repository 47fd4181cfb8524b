package com.telsanix.render;

import com.telsanix.config.OverlayConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Draws the "now playing" widget at music.x / y, music.width wide, scaled by music.scale, in the
 * widget's background and accent colours: one line in COMPACT, title and artist on two lines in EXPANDED.
 */
public final class MusicWidgetRenderer {
    private MusicWidgetRenderer() {}

    /** Unscaled height for the style. */
    public static int widgetHeight(OverlayConfig.MusicWidgetConfig cfg) {
        return cfg.style == OverlayConfig.MusicWidgetConfig.Style.EXPANDED ? 30 : 17;
    }

    public static void renderSnapshot(GuiGraphicsExtractor ctx, OverlayConfig.MusicWidgetConfig cfg, String title, String artist) {
        Font font = Minecraft.getInstance().font;
        int w = cfg.width, h = widgetHeight(cfg), accent = 0xFF000000 | cfg.accentColor;
        ctx.pose().pushMatrix();
        ctx.pose().translate(cfg.x, cfg.y);
        ctx.pose().scale(cfg.scale, cfg.scale);
        ctx.fill(0, 0, w, h, 0xC0000000 | (cfg.backgroundColor & 0xFFFFFF));
        ctx.fill(0, 0, 3, h, accent);
        if (cfg.style == OverlayConfig.MusicWidgetConfig.Style.EXPANDED) {
            ctx.text(font, Component.literal("§f♪ " + fit(font, title, w - 24)), 7, 5, 0xFFFFFFFF);
            ctx.text(font, Component.literal("§7" + fit(font, artist, w - 12)), 7, 17, accent);
        } else {
            ctx.text(font, Component.literal("§f♪ " + fit(font, title + " — " + artist, w - 24)), 7, 5, 0xFFFFFFFF);
        }
        ctx.pose().popMatrix();
    }

    /** The text cut with "…" to fit maxW pixels. */
    private static String fit(Font font, String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        while (!s.isEmpty() && font.width(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        return s + "…";
    }
}
