package com.telsanix.render;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.model.Platform;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The live viewer-count widget: the sum of the known counts of the platforms it is set to show. */
public final class ViewCounterWidgetRenderer {
    private static final int PAD = 4;
    private static final int HEIGHT = 16;
    private static final Map<Platform, Integer> COUNTS = new ConcurrentHashMap<>();

    private ViewCounterWidgetRenderer() {}

    /** Filled by the viewer-count poller; a negative count means unknown. */
    public static void setCount(Platform platform, int viewers) {
        if (viewers < 0) COUNTS.remove(platform);
        else COUNTS.put(platform, viewers);
    }

    /** HUD element registered by TelsaNix; nothing shows until some shown platform has a count. */
    public static void render(GuiGraphicsExtractor ctx, DeltaTracker tickCounter) {
        OverlayConfig.ViewCounterWidgetConfig cfg = ConfigManager.get().overlay.viewCounter;
        if (!cfg.enabled) return;
        int total = 0;
        boolean known = false;
        for (Map.Entry<Platform, Integer> e : COUNTS.entrySet()) {
            boolean shown = switch (e.getKey()) {
                case TWITCH -> cfg.twitch;
                case YOUTUBE -> cfg.youtube;
                case KICK -> cfg.kick;
                case TIKTOK -> cfg.tiktok;
            };
            if (!shown) continue;
            total += e.getValue();
            known = true;
        }
        if (known) renderSnapshot(ctx, cfg, total);
    }

    /** Draws the widget for a given total at cfg's position and scale. */
    public static void renderSnapshot(GuiGraphicsExtractor ctx, OverlayConfig.ViewCounterWidgetConfig cfg, int total) {
        ctx.pose().pushMatrix();
        ctx.pose().translate(cfg.x, cfg.y);
        ctx.pose().scale(cfg.scale, cfg.scale);
        ctx.fill(0, 0, widgetWidth(total), HEIGHT, 0xAA000000);
        ctx.text(Minecraft.getInstance().font, label(total), PAD, (HEIGHT - 8) / 2, 0xFFFFFFFF, true);
        ctx.pose().popMatrix();
    }

    /** Unscaled width for a total. */
    public static int widgetWidth(int total) {
        return Minecraft.getInstance().font.width(label(total)) + PAD * 2;
    }

    public static int widgetHeight() {
        return HEIGHT;
    }

    private static String label(int total) {
        return "§c● §f" + String.format(Locale.ROOT, "%,d", total);
    }
}
