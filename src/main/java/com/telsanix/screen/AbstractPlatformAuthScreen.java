package com.telsanix.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base of the platform connection screens: a centred panel framed in the platform's colour, the
 * field column inside it and one status line at its foot. Esc and "Volver" return to the parent.
 */
public abstract class AbstractPlatformAuthScreen extends AbstractNexusScreen {
    protected final Screen parent;
    private final int panelW;
    private final int panelH;
    private final int accent;
    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    protected AbstractPlatformAuthScreen(Component title, Screen parent, int panelW, int panelH, int accent) {
        super(title);
        this.parent = parent;
        this.panelW = panelW;
        this.panelH = panelH;
        this.accent = accent;
    }

    protected int panelLeft() { return (width - panelW) / 2; }
    protected int panelTop() { return (height - panelH) / 2; }
    /** Fields sit 10 px inside the panel on both sides. */
    protected int fieldX() { return panelLeft() + 10; }
    protected int fieldW() { return panelW - 20; }

    protected void setStatus(String text, int color) {
        status = text;
        statusColor = color;
    }

    protected void setStatusOk(String text)    { setStatus(text, 0xFF55FF55); }
    protected void setStatusWarn(String text)  { setStatus(text, 0xFFFFAA00); }
    protected void setStatusError(String text) { setStatus(text, 0xFFFF5555); }

    protected void drawStatusLine(GuiGraphicsExtractor ctx) {
        if (!status.isEmpty()) ctx.centeredText(font, Component.literal(status), width / 2, panelTop() + panelH - 22, statusColor);
    }

    /** A 1 px frame around (x, y, w, h). */
    public static void drawBorder(GuiGraphicsExtractor ctx, int x, int y, int w, int h, int color) {
        ctx.fill(x, y, x + w, y + 1, color);
        ctx.fill(x, y + h - 1, x + w, y + h, color);
        ctx.fill(x, y + 1, x + 1, y + h - 1, color);
        ctx.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int x = panelLeft(), y = panelTop();
        ctx.fill(x, y, x + panelW, y + panelH, 0xC0101014);
        drawBorder(ctx, x, y, panelW, panelH, accent);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
