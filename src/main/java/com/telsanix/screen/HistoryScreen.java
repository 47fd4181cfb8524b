/*
 * Pages through a snapshot of ChatMessageDispatcher's message queue. mouseScrolled moves an offset
 * counted back from the newest message, clamped so that a full page stays visible. The render pass
 * takes a fresh snapshot each frame and draws the window of rows that ends that many messages
 * before the newest.
 */
package com.telsanix.screen;

import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.model.UnifiedChatMessage;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Scrollable list of the messages the queue holds, newest at the bottom. */
public class HistoryScreen extends AbstractNexusScreen {

    /**
     * Times show as hours and minutes in the machine's own time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    private static final int ROW_H = 11;

    private final Screen parent;
    /** Rows scrolled up from the newest message. */
    private int scroll = 0;

    public HistoryScreen(Screen parent) {
        super(Component.literal("Historial de chat"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        backButton(parent, width / 2 - 50, height - 26, 100);
    }

    private int visibleRows() {
        // 60 pixels of the height are left out of the list, so a height of 240 gives 180 / 11 = 16
        // rows.
        return (height - 60) / ROW_H;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hScroll, double vScroll) {
        int max = Math.max(0, ChatMessageDispatcher.INSTANCE.getQueue().snapshot().size() - visibleRows());
        // Wheel up moves three rows toward older messages. With 50 messages and 16 rows, max is
        // 34, so scroll stays within 0..34.
        scroll = Math.max(0, Math.min(max, scroll + (vScroll > 0 ? 3 : -3)));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawTitle(ctx, 8);
        List<UnifiedChatMessage> all = ChatMessageDispatcher.INSTANCE.getQueue().snapshot();
        int x = 20;
        if (all.isEmpty()) {
            drawHint(ctx, "(sin mensajes)", x, 28);
        } else {
            // With 50 messages and scroll 0, the rows drawn are 34..49; at scroll 34 they are
            // 0..15.
            int end = all.size() - scroll;
            int start = Math.max(0, end - visibleRows());
            int y = 28;
            for (UnifiedChatMessage m : all.subList(start, end)) {
                // A message without an author shows as ?. The bracket holds the platform's first
                // letter, and the whole line is cut to fit between 20-pixel margins.
                String author = m.author() == null ? "?" : m.author().displayName();
                String line = "§8" + TIME.format(Instant.ofEpochMilli(m.timestampMs())) + " §7["
                        + m.platform().name().charAt(0) + "] §f" + author + "§7: §r" + m.content();
                ctx.text(font, Component.literal(font.plainSubstrByWidth(line, width - 2 * x)), x, y, 0xFFFFFFFF);
                y += ROW_H;
            }
            drawHint(ctx, all.size() + " mensajes · rueda para desplazar", x, height - 40);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }
}
