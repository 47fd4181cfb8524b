/*
 * Lets the user place the view-counter overlay, either by dragging its live preview or with step
 * buttons for x, y and scale in a fixed panel at the top right. It also toggles which platforms
 * the counter includes. The config object is edited in place, so every change shows in the preview
 * on the next frame. The values are written to disk only by the save button; the back button
 * leaves the in-memory changes unsaved on disk. Hit-testing and drag clamping use the same sample
 * total as the preview, so the draggable area matches what is drawn.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.render.ViewCounterWidgetRenderer;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Pantalla de posición del contador de vistas.
 * Usa preview fijo anclado arriba-derecha. Controles en panel compacto a la derecha.
 */
public class ViewCounterPositionScreen extends AbstractNexusScreen {

    /**
     * Fixed count used for the preview, and for the widget width used in hit-testing and drag
     * limits.
     */
    private static final int SAMPLE_TOTAL = 1234;

    private static final int PANEL_W  = 150;
    private static final int PANEL_PAD = 8;
    private static final int ROW_H    = 18;
    private static final int BTN_SM   = 18;

    private final Screen parent;
    private final OverlayConfig.ViewCounterWidgetConfig config;

    private boolean isDragging = false;
    /**
     * The offset from the widget's top-left corner to the point where it was grabbed, so the
     * widget does not jump to the cursor when a drag starts.
     */
    private float dragOffsetX, dragOffsetY;

    public ViewCounterPositionScreen(Screen parent) {
        super(Component.literal("Posición del Contador de Vistas"));
        this.parent = parent;
        this.config = ConfigManager.get().overlay.viewCounter;
    }

    /**
     * The panel is anchored 6 px from the right edge; for example, a 400 px wide screen gives x =
     * 244.
     */
    private int panelX() { return this.width - PANEL_W - 6; }
    private int panelY() { return 6; }

    @Override
    protected void init() {
        int px = panelX() + PANEL_PAD;
        int innerW = PANEL_W - PANEL_PAD * 2;
        int btnRight = px + innerW - BTN_SM;
        // Skips the panel padding plus the 11 + 4 px title row, matching the cursor that
        // renderPanel uses, so each button row lines up with its value text.
        int cy = panelY() + PANEL_PAD + 11 + 4;

        // Steps move 10 px and clamp to 0 and width - 1 or height - 1; dragging instead clamps to
        // width - w and height - h.
        addBtn(px, cy, BTN_SM, BTN_SM, "-", () -> config.x = Math.max(0, config.x - 10));
        addBtn(btnRight, cy, BTN_SM, BTN_SM, "+", () -> config.x = Math.min(width - 1, config.x + 10));
        cy += ROW_H + 3;

        addBtn(px, cy, BTN_SM, BTN_SM, "-", () -> config.y = Math.max(0, config.y - 10));
        addBtn(btnRight, cy, BTN_SM, BTN_SM, "+", () -> config.y = Math.min(height - 1, config.y + 10));
        cy += ROW_H + 3;

        addBtn(px, cy, BTN_SM, BTN_SM, "-", () ->
            config.scale = Math.max(0.5f, (float) Math.round((config.scale - 0.1f) * 10) / 10));
        addBtn(btnRight, cy, BTN_SM, BTN_SM, "+", () ->
            config.scale = Math.min(3.0f, (float) Math.round((config.scale + 0.1f) * 10) / 10));
        // The extra 8 px beyond the usual 3 px gap separates the stepper block from the platform
        // toggles.
        cy += ROW_H + 11;

        cy = addPlatformToggle(px, cy, innerW, "Twitch", () -> config.twitch, v -> config.twitch = v);
        cy = addPlatformToggle(px, cy, innerW, "Kick",   () -> config.kick,   v -> config.kick = v);
        cy = addPlatformToggle(px, cy, innerW, "YouTube",() -> config.youtube,v -> config.youtube = v);
        cy = addPlatformToggle(px, cy, innerW, "TikTok", () -> config.tiktok, v -> config.tiktok = v);
        cy += PANEL_PAD;

        addRenderableWidget(Button.builder(Component.literal("§aGuardar"), btn -> {
            ConfigManager.save();
            minecraft.gui.setScreen(parent);
        }).bounds(px, cy, innerW, BTN_SM).build());
        cy += BTN_SM + 3;

        addRenderableWidget(Button.builder(Component.literal("< Volver"), btn -> {
            minecraft.gui.setScreen(parent);
        }).bounds(px, cy, innerW, BTN_SM).build());
    }

    private int addPlatformToggle(int x, int y, int w, String label,
                                   BooleanSupplier getter,
                                   Consumer<Boolean> setter) {
        addRenderableWidget(Button.builder(
            Component.literal(label + ": " + (getter.getAsBoolean() ? "§aON" : "§cOFF")),
            btn -> {
                boolean newVal = !getter.getAsBoolean();
                setter.accept(newVal);
                btn.setMessage(Component.literal(label + ": " + (newVal ? "§aON" : "§cOFF")));
            }
        ).bounds(x, y, w, BTN_SM).build());
        // Returns the y for the next row, so the caller can chain the toggles.
        return y + BTN_SM + 3;
    }

    private void addBtn(int x, int y, int w, int h, String label, Runnable action) {
        addRenderableWidget(Button.builder(Component.literal(label), b -> action.run())
            .bounds(x, y, w, h).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // The preview is drawn first and the panel after it, so the panel is drawn over the
        // preview wherever they overlap.
        ViewCounterWidgetRenderer.renderSnapshot(context, config, SAMPLE_TOTAL);
        renderPanel(context);
        renderHints(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    private void renderPanel(GuiGraphicsExtractor ctx) {
        int px = panelX(), py = panelY();
        int ph = panelHeight();
        AbstractPlatformAuthScreen.drawBorder(ctx, px, py, PANEL_W, ph, 0xFF888888);

        int inner = px + PANEL_PAD;
        int cy = py + PANEL_PAD;

        ctx.text(font, Component.literal("§7§lPOSICIÓN"), inner, cy, 0xFFAAAAAA);
        cy += 11 + 4;

        // inner + 67 is the centre of the 134 px inner width, which puts each value midway between
        // its minus and plus buttons.
        int vx = inner + BTN_SM + 49;
        cy = drawValueRow(ctx, "X", String.format("%.0f", config.x), vx, cy);
        cy = drawValueRow(ctx, "Y", String.format("%.0f", config.y), vx, cy);
        drawValueRow(ctx, "S", String.format("%.1fx", config.scale), vx, cy);
    }

    /**
     * Must add up the same steps that init advances through. With the current constants the
     * content is 220 px, so the panel is 236 px tall.
     */
    private int panelHeight() {
        int contentH =
            11 + 4 +                          // "Posicion" label
            ROW_H + 3 + ROW_H + 3 + ROW_H + 11 + // stepper rows
            (BTN_SM + 3) * 4 +               // 4 platform toggles
            PANEL_PAD + BTN_SM + 3 +         // guardar
            BTN_SM + 3;                       // volver
        return PANEL_PAD * 2 + contentH;
    }

    private int drawValueRow(GuiGraphicsExtractor ctx, String label, String value, int valueCX, int rowY) {
        ctx.centeredText(font,
            Component.literal("§e" + label + ": " + value),
            valueCX, rowY + (BTN_SM - this.font.lineHeight) / 2, 0xFFFF7A1A);
        // Advances by ROW_H + 3, the same 21 px step that init uses between the x and y button
        // rows.
        return rowY + ROW_H + 3;
    }

    private void renderHints(GuiGraphicsExtractor ctx) {
        String hint = "§e◀▶ Arrastrar el widget para reposicionarlo";
        // The hint bar spans only from the left edge to the panel, so it stays beside the panel at
        // the bottom of the screen.
        int barW = panelX();
        int cx = barW / 2;
        ctx.fill(0, this.height - 22, barW, this.height, 0xAA000000);
        ctx.centeredText(font, Component.literal(hint), cx, this.height - 14, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button can start a drag; other buttons go straight to the superclass
        // handlers.
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        double mx = event.x(), my = event.y();
        int x = (int) config.x, y = (int) config.y;
        float s = config.scale;
        // The hit box is the unscaled widget size times the scale, and the test includes its
        // edges.
        int w = (int)(ViewCounterWidgetRenderer.widgetWidth(SAMPLE_TOTAL) * s);
        int h = (int)(ViewCounterWidgetRenderer.widgetHeight() * s);
        if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
            isDragging = true;
            dragOffsetX = (float)mx - config.x;
            dragOffsetY = (float)my - config.y;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (isDragging) {
            float s = config.scale;
            int w = (int)(ViewCounterWidgetRenderer.widgetWidth(SAMPLE_TOTAL) * s);
            int h = (int)(ViewCounterWidgetRenderer.widgetHeight() * s);
            // Clamps so the whole scaled widget stays on screen. If the widget is wider than the
            // screen, width - w is negative and the outer max pins x to 0.
            config.x = Math.max(0, Math.min((float)event.x() - dragOffsetX, this.width - w));
            config.y = Math.max(0, Math.min((float)event.y() - dragOffsetY, this.height - h));
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only a left-button release ends a drag, matching the button that started it.
        if (isDragging && event.button() == 0) { isDragging = false; return true; }
        return super.mouseReleased(event);
    }
}
