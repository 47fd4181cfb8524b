/*
 * Lets a subclass's widget be positioned by dragging its preview or by stepping its four values
 * from a side panel. Subclasses supply get and set over an {x, y, width, scale} array held in the
 * config. Each step or drag move reads the array with get, edits it and writes it back with set,
 * so the config changes while the player edits. A snapshot taken in the constructor is what
 * onClose writes back.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Shared body of the chat / poll / music position screens, laid out like ViewCounterPositionScreen:
 * the widget's preview can be dragged, a panel on the right steps X, Y, width and scale. Guardar
 * saves and returns; Volver and Esc put the values back as they were and return.
 */
abstract class WidgetPositionScreen extends AbstractNexusScreen {

    /**
     * Indexes into the {x, y, width, scale} array.
     */
    protected static final int X = 0, Y = 1, W = 2, S = 3;

    private static final int PANEL_W   = 150;
    private static final int PANEL_PAD = 8;
    private static final int ROW_H     = 18;
    private static final int BTN_SM    = 18;

    private final Screen parent;
    private final int accent;
    /**
     * Taken from get in the constructor; onClose hands it to set.
     */
    private final float[] original;

    /**
     * Set only by a left click inside the preview and cleared by a left release.
     */
    private boolean isDragging = false;
    /**
     * Distance from the preview's top-left corner to the grab point, kept so the widget does not
     * jump to the cursor.
     */
    private float dragOffsetX, dragOffsetY;

    protected WidgetPositionScreen(String title, Screen parent, int accent) {
        super(Component.literal(title));
        this.parent = parent;
        this.accent = accent;
        this.original = get();
    }

    /** The widget's {x, y, width, scale} as stored in the config. */
    protected abstract float[] get();

    /**
     * Called after each step and after each drag move.
     */
    protected abstract void set(float[] v);

    /** Unscaled height of the preview. */
    protected abstract int previewHeight();

    /** Sample lines of the default preview box. */
    protected String[] sampleLines() { return new String[0]; }

    protected void renderPreview(GuiGraphicsExtractor ctx) {
        float[] v = get();
        // The translate and scale apply only to the preview and are undone by the matching pop.
        ctx.pose().pushMatrix();
        ctx.pose().translate(v[X], v[Y]);
        ctx.pose().scale(v[S], v[S]);
        // Width and height are unscaled, so on screen the box covers W times S by height times S,
        // the same area that mouseClicked tests.
        ctx.fill(0, 0, (int) v[W], previewHeight(), 0xA0000000);
        AbstractPlatformAuthScreen.drawBorder(ctx, 0, 0, (int) v[W], previewHeight(), accent);
        String[] lines = sampleLines();
        // Sample lines are 11 pixels apart, starting 5 pixels in from the corner.
        for (int i = 0; i < lines.length; i++) ctx.text(font, Component.literal(lines[i]), 5, 5 + i * 11, 0xFFFFFFFF);
        ctx.pose().popMatrix();
    }

    /**
     * The panel is 150 pixels wide with a 6-pixel margin from the right edge.
     */
    private int panelX() { return this.width - PANEL_W - 6; }

    @Override
    protected void init() {
        int px = panelX() + PANEL_PAD;
        int innerW = PANEL_W - PANEL_PAD * 2;
        int btnRight = px + innerW - BTN_SM;
        // The first row starts below the top margin, the padding, an 11-pixel title and a 4-pixel
        // gap: 6+8+11+4 = 29.
        int cy = 6 + PANEL_PAD + 11 + 4;

        // X and Y step by 10 within the screen, width steps by 10 from 80 to 1920, and scale steps
        // by 0.1 from 0.5 to 3.0.
        stepperRow(px, btnRight, cy, X, 10, 0, width - 1);      cy += ROW_H + 3;
        stepperRow(px, btnRight, cy, Y, 10, 0, height - 1);     cy += ROW_H + 3;
        stepperRow(px, btnRight, cy, W, 10, 80, 1920);          cy += ROW_H + 3;
        // A wider gap after the last row separates the steppers from the buttons.
        stepperRow(px, btnRight, cy, S, 0.1f, 0.5f, 3.0f);      cy += ROW_H + 11;

        addRenderableWidget(Button.builder(Component.literal("§aGuardar"), btn -> {
            // Nothing is restored here, so the values already edited into the config are the ones
            // saved.
            ConfigManager.save();
            minecraft.gui.setScreen(parent);
        }).bounds(px, cy, innerW, BTN_SM).build());
        cy += BTN_SM + 3;
        addRenderableWidget(Button.builder(Component.literal("< Volver"), btn -> onClose())
                .bounds(px, cy, innerW, BTN_SM).build());
    }

    /**
     * Each row gets - at the left and + at the right, and extractRenderState draws the value
     * between them.
     */
    private void stepperRow(int px, int btnRight, int y, int i, float step, float min, float max) {
        addRenderableWidget(Button.builder(Component.literal("-"), b -> step(i, -step, min, max))
                .bounds(px, y, BTN_SM, BTN_SM).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> step(i, step, min, max))
                .bounds(btnRight, y, BTN_SM, BTN_SM).build());
    }

    private void step(int i, float delta, float min, float max) {
        float[] v = get();
        // Scale is rounded to one decimal so 1.2 + 0.1 does not drift to 1.3000001.
        float n = i == S ? Math.round((v[i] + delta) * 10) / 10f : v[i] + delta;
        // Clamped to the row's range; for example, a scale of 0.5 minus 0.1 stays at 0.5.
        v[i] = Math.max(min, Math.min(max, n));
        set(v);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        renderPreview(ctx);
        int px = panelX(), py = 6;
        // Matches the init layout: padding, title, four rows, an 8-pixel gap and two buttons,
        // 16+15+84+8+42 = 165.
        int ph = PANEL_PAD * 2 + 15 + (ROW_H + 3) * 4 + 8 + (BTN_SM + 3) * 2;
        ctx.fill(px, py, px + PANEL_W, py + ph, 0xC0000000);
        AbstractPlatformAuthScreen.drawBorder(ctx, px, py, PANEL_W, ph, 0xFF888888);
        ctx.text(font, Component.literal("§7§lPOSICIÓN"), px + PANEL_PAD, py + PANEL_PAD, 0xFFAAAAAA);

        float[] v = get();
        // Centred between the stepper buttons: minus ends at px+26, plus starts at px+124, and the
        // midpoint is px+75.
        int vx = px + PANEL_PAD + BTN_SM + 49;
        // Centres the text in each 18-pixel row, starting at 6+8+15 = 29, the same y that init
        // uses.
        int cy = py + PANEL_PAD + 15 + (BTN_SM - font.lineHeight) / 2;
        String[] rows = { "X: " + (int) v[X], "Y: " + (int) v[Y], "Ancho: " + (int) v[W], String.format("Escala: %.1fx", v[S]) };
        for (String r : rows) {
            ctx.centeredText(font, Component.literal("§e" + r), vx, cy, 0xFFFF7A1A);
            cy += ROW_H + 3;
        }

        // The hint bar runs from the left edge up to the panel.
        int barW = panelX();
        ctx.fill(0, this.height - 22, barW, this.height, 0xAA000000);
        ctx.centeredText(font, Component.literal("§e◀▶ Arrastrar el widget para reposicionarlo"), barW / 2, this.height - 14, 0xFFFFFFFF);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button can start a drag; other buttons go to the widgets.
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        float[] v = get();
        double mx = event.x(), my = event.y();
        // The hit test uses the scaled size, matching what renderPreview draws.
        if (mx >= v[X] && mx <= v[X] + v[W] * v[S] && my >= v[Y] && my <= v[Y] + previewHeight() * v[S]) {
            isDragging = true;
            dragOffsetX = (float) mx - v[X];
            dragOffsetY = (float) my - v[Y];
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (!isDragging) return super.mouseDragged(event, deltaX, deltaY);
        float[] v = get();
        int w = (int) (v[W] * v[S]), h = (int) (previewHeight() * v[S]);
        // The whole widget stays on screen; one wider than the screen is pinned at 0.
        v[X] = Math.max(0, Math.min((float) event.x() - dragOffsetX, this.width - w));
        v[Y] = Math.max(0, Math.min((float) event.y() - dragOffsetY, this.height - h));
        set(v);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Only a left release ends the drag, matching the left click that started it.
        if (isDragging && event.button() == 0) { isDragging = false; return true; }
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        set(original);
        // The snapshot is written back first, so the parent returns with the values from before
        // editing.
        minecraft.gui.setScreen(parent);
    }
}
