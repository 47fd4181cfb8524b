/*
 * Lists four overlay widgets, each with an ON/OFF toggle and a button that opens its position
 * screen. init places the rows and extractRenderState draws their labels using the same row
 * arithmetic, so the two must stay in the same order and spacing. Each toggle saves the config
 * immediately. Each position screen receives this screen as its parent, so leaving it returns
 * here.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Pantalla de gestión de widgets: chat overlay, encuesta, música y vistas.
 * Cada widget tiene toggle ON/OFF + botón de posición. Layout compacto y centrado.
 */
public class WidgetsScreen extends AbstractNexusScreen {

    private static final int PANEL_W  = 320;
    private static final int ROW_H    = 22;
    private static final int GAP      = 10;
    private static final int LABEL_W  = 90;
    private static final int TOGGLE_W = 70;
    private static final int MOVE_W   = 130;

    private final Screen parent;
    private int panelX;
    private int firstRowY;

    public WidgetsScreen(Screen parent) {
        super(Component.literal("Widgets"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        OverlayConfig cfg = ConfigManager.get().overlay;
        this.panelX   = (this.width - PANEL_W) / 2;
        // Centres the block of four rows and three gaps vertically; the block is 4 × 22 + 3 × 10 =
        // 118 px, so a 240 px high screen puts the first row at y = 61.
        this.firstRowY = this.height / 2 - (4 * ROW_H + 3 * GAP) / 2;

        int y = firstRowY;

        addWidgetRow(y, () -> cfg.visible,              v -> cfg.visible = v,
            () -> minecraft.gui.setScreen(new OverlayPositionScreen(this)));
        y += ROW_H + GAP;

        addWidgetRow(y, () -> cfg.pollWidgetEnabled,    v -> cfg.pollWidgetEnabled = v,
            () -> minecraft.gui.setScreen(new PollPositionScreen(this)));
        y += ROW_H + GAP;

        addWidgetRow(y, () -> cfg.music.enabled,        v -> cfg.music.enabled = v,
            () -> minecraft.gui.setScreen(new MusicPositionScreen(this)));
        y += ROW_H + GAP;

        addWidgetRow(y, () -> cfg.viewCounter.enabled,  v -> cfg.viewCounter.enabled = v,
            () -> minecraft.gui.setScreen(new ViewCounterPositionScreen(this)));
        // The extra 6 px sets the back button slightly apart from the widget rows.
        y += ROW_H + GAP + 6;

        standardButton(Component.literal("< Volver"), panelX, y, PANEL_W, btn -> minecraft.gui.setScreen(parent));
    }

    private void addWidgetRow(int y,
                              BooleanSupplier getter,
                              Consumer<Boolean> setter,
                              Runnable openPosition) {
        // The toggle starts after the 90 px label column; the move button follows 6 px later and
        // ends at 90 + 70 + 6 + 130 = 296 px, inside the 320 px panel.
        addRenderableWidget(Button.builder(
            Component.literal(getter.getAsBoolean() ? "§aON" : "§cOFF"),
            btn -> {
                boolean newVal = !getter.getAsBoolean();
                setter.accept(newVal);
                // Unlike the platform toggles on the view-counter screen, each toggle here writes
                // the config to disk at once.
                ConfigManager.save();
                btn.setMessage(Component.literal(newVal ? "§aON" : "§cOFF"));
            }
        ).bounds(panelX + LABEL_W, y, TOGGLE_W, ROW_H).build());

        addRenderableWidget(Button.builder(
            Component.literal("Mover posición"),
            btn -> openPosition.run()
        ).bounds(panelX + LABEL_W + TOGGLE_W + 6, y, MOVE_W, ROW_H).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        // The title is drawn 24 px above the first row, and the labels follow the same order and
        // ROW_H + GAP step used in init.
        drawTitle(ctx, firstRowY - 24);
        int y = firstRowY;
        drawRowLabel(ctx, y, "Chat");  y += ROW_H + GAP;
        drawRowLabel(ctx, y, "Encuesta"); y += ROW_H + GAP;
        drawRowLabel(ctx, y, "Música"); y += ROW_H + GAP;
        drawRowLabel(ctx, y, "Vistas");
        super.extractRenderState(ctx, mx, my, delta);
    }

    private void drawRowLabel(GuiGraphicsExtractor ctx, int y, String label) {
        // (ROW_H - lineHeight) / 2 centres the label on the 22 px row height.
        ctx.text(font, Component.literal("§f" + label), panelX, y + (ROW_H - this.font.lineHeight) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    /**
     * Escape returns to the parent screen instead of closing the menu.
     */
    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }
}
