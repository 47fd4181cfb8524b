/*
 * A read-only view of the dispatcher's session counters. Nothing is cached: every frame asks
 * ChatMessageDispatcher.INSTANCE for the count, the rate and the top chatters, and lays them out
 * top-down with a running y offset. The back button is the only widget.
 */
package com.telsanix.screen;

import com.telsanix.chat.ChatMessageDispatcher;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** This session's chat counts: messages, messages per minute and the top chatters. */
public class ChatStatsScreen extends AbstractNexusScreen {

    private static final int TOP_N = 10;

    private final Screen parent;

    public ChatStatsScreen(Screen parent) {
        super(Component.literal("Estadísticas del chat"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        backButton(parent, width / 2 - 50, height - 26, 100);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ChatMessageDispatcher d = ChatMessageDispatcher.INSTANCE;
        int x = width / 2 - 110;
        int y = 10;
        drawTitle(ctx, y);
        y += 20;
        drawSectionHeader(ctx, "SESIÓN", x, y);
        y += 14;
        ctx.text(font, Component.literal("§7Mensajes: §f" + d.sessionMessageCount()), x, y, 0xFFFFFFFF);
        y += 11;
        // Shown with one decimal place, so a rate of 12.34 reads 12.3.
        ctx.text(font, Component.literal(String.format("§7Mensajes por minuto: §f%.1f", d.messagesPerMinute())), x, y, 0xFFFFFFFF);
        y += 18;
        drawSectionHeader(ctx, "TOP CHATTERS", x, y);
        y += 14;
        // An empty list shows only the hint, and the loop below then draws nothing. Ranks start at
        // 1, one row per 11 pixels.
        List<Map.Entry<String, Integer>> top = d.topChatters(TOP_N);
        if (top.isEmpty()) drawHint(ctx, "(sin mensajes todavía)", x, y);
        for (int i = 0; i < top.size(); i++) {
            Map.Entry<String, Integer> e = top.get(i);
            ctx.text(font, Component.literal("§8" + (i + 1) + ". §f" + e.getKey() + " §7— " + e.getValue()), x, y, 0xFFFFFFFF);
            y += 11;
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }
}
