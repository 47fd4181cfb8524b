/*
 * Builds a centred help panel whose left column lists key bindings as coloured chips and whose
 * right column holds buttons that edit the shared settings object from ConfigManager.get().overlay
 * in place. init places those buttons and wires each handler to mutate that object directly.
 * extractRenderState recomputes the same panel geometry every frame, draws the static text, a
 * text-scale readout and a theme swatch, and rewrites the toggle and theme labels from the current
 * values. Clicks only change memory; the edits reach disk when onClose calls ConfigManager.save()
 * before returning to the parent screen.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.util.ColorUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AyudaScreen extends AbstractNexusScreen {

    // Tamaño del panel con dos columnas (Atajos y Accesibilidad).
    private static final int PANEL_W = 560;
    /**
     * init and extractRenderState each derive their positions from PANEL_W, PANEL_H and HEADER_H
     * with repeated formulas, so buttons and painted text stay aligned only while both methods
     * keep the same arithmetic.
     */
    private static final int PANEL_H = 290;
    private static final int HEADER_H = 32;

    // Ancho de la columna izquierda (Atajos de teclado). La derecha ocupa
    // el resto del panel menos el hueco y los márgenes de 12px.
    private static final int LEFT_PANE_W  = 250;
    private static final int GAP          = 12;

    // Colores por tipo de acción
    private static final int ACCENT_BLUE  = 0xFF55AAFF;
    /**
     * Accents passed to drawKey: green for the bound overlay keys, gray for the unbound "(libre)"
     * actions, amber for keys used on configuration screens.
     */
    private static final int ACCENT_GREEN = 0xFF53FC18;
    private static final int ACCENT_AMBER = 0xFFFFAA00;
    private static final int ACCENT_GRAY  = 0xFF6A6A6A;

    private final Screen parent;
    // Widgets de la columna derecha cuyo texto depende del estado actual.
    private Button reduceMotionBtn;
    /**
     * The HC button's handler also reads themeBtn so it can rewrite this button's label after
     * jumping themes.
     */
    private Button themeBtn;

    public AyudaScreen(Screen parent) {
        super(Component.literal("Ayuda y accesibilidad"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        var c = ConfigManager.get().overlay;
        int panelX = (this.width  - PANEL_W) / 2;
        int panelY = (this.height - PANEL_H) / 2;

        // Columna derecha: contenido accesible. Empieza justo después de la
        // columna izquierda (Atajos) y deja margen simétrico al borde derecho.
        int rightX = panelX + LEFT_PANE_W + GAP + 12;
        // Worked value: 560 - 250 - 12 - 24 = 274 px, the width shared by every row in the right
        // column.
        int rightW = PANEL_W - LEFT_PANE_W - GAP - 2 * 12;
        // The first button sits 36 px below the header, leaving room for the ACCESIBILIDAD section
        // header that extractRenderState draws at HEADER_H + 8.
        int rightY = panelY + HEADER_H + 36;
        final int btnH = 22;
        int by = rightY;

        reduceMotionBtn = addRenderableWidget(
                Button.builder(
                        Component.literal(toggleLabel("Reducir movimiento", c.reduceMotion)),
                        btn -> {
                            // Flips the flag on the shared config object and relabels this button
                            // at once, without waiting for the next frame's refresh.
                            c.reduceMotion = !c.reduceMotion;
                            btn.setMessage(Component.literal(toggleLabel("Reducir movimiento", c.reduceMotion)));
                        })
                        .tooltip(Tooltip.create(Component.literal(
                                "Desactiva animaciones (slide-in, spinner CONNECTING) y\n" +
                                "fija el chip de scroll. Útil para sensibilidad vestibular o PCs lentos.")))
                        .bounds(rightX, by, rightW, btnH)
                        .build());
        by += btnH + 8;

        // Width rightW - 38 leaves space for the 34 px HC button plus a 4 px gap at the column's
        // right end.
        themeBtn = addRenderableWidget(
                Button.builder(
                        Component.literal("✦  Tema: " + c.theme.name()),
                        btn -> {
                            // For every theme except CUSTOM, the new theme's bgColor overwrites
                            // backgroundColor; CUSTOM keeps whatever colour was already stored.
                            c.theme = c.theme.next();
                            if (c.theme != OverlayConfig.OverlayTheme.CUSTOM) {
                                c.backgroundColor = c.theme.bgColor;
                            }
                            btn.setMessage(Component.literal("✦  Tema: " + c.theme.name()));
                        })
                        .tooltip(Tooltip.create(Component.literal(
                                "Ciclar tema visual del chat (incluye HIGH_CONTRAST: fondo negro, borde amarillo).")))
                        .bounds(rightX, by, rightW - 38, btnH)
                        .build());
        // Botón secundario "HC" para saltar directo al tema alto-contraste.
        addRenderableWidget(
                Button.builder(
                        Component.literal("HC"),
                        btn -> {
                            c.theme = OverlayConfig.OverlayTheme.HIGH_CONTRAST;
                            c.backgroundColor = c.theme.bgColor;
                            // This handler is not attached to themeBtn, so it updates that
                            // button's label itself.
                            if (themeBtn != null) {
                                themeBtn.setMessage(Component.literal("✦  Tema: " + c.theme.name()));
                            }
                        })
                        .tooltip(Tooltip.create(Component.literal("Saltar al tema de Alto Contraste")))
                        .bounds(rightX + rightW - 34, by, 34, btnH)
                        .build());
        by += btnH + 8;

        // Fila: -/Reset/+ para el textScale del overlay.
        int triW = (rightW - 8) / 3;
        // triW = (274 - 8) / 3 = 88, so three buttons and two 4 px gaps span 272 px. Each step
        // rounds to one decimal through Math.round(x * 10) / 10f, so repeated clicks don't
        // accumulate float drift: 1.0 - 0.1 gives 0.9, and from 0.7 the result is clamped back to
        // 0.7.
        addRenderableWidget(
                Button.builder(Component.literal("A−"), btn ->
                        c.textScale = Math.max(0.7f, Math.round((c.textScale - 0.1f) * 10) / 10f))
                        .tooltip(Tooltip.create(Component.literal("Reducir tamaño del overlay (mín 0.7x)")))
                        .bounds(rightX, by, triW, btnH)
                        .build());
        addRenderableWidget(
                Button.builder(Component.literal("Reset"), btn -> c.textScale = 1.0f)
                        .tooltip(Tooltip.create(Component.literal("Volver al tamaño normal (1.0x)")))
                        .bounds(rightX + triW + 4, by, triW, btnH)
                        .build());
        // Clamped to 2.0: a stored 1.95 becomes round(20.5) = 21, i.e. 2.1, which is then cut to
        // 2.0.
        addRenderableWidget(
                Button.builder(Component.literal("A+"), btn ->
                        c.textScale = Math.min(2.0f, Math.round((c.textScale + 0.1f) * 10) / 10f))
                        .tooltip(Tooltip.create(Component.literal("Aumentar tamaño del overlay (máx 2.0x)")))
                        .bounds(rightX + (triW + 4) * 2, by, triW, btnH)
                        .build());

        addRenderableWidget(
                Button.builder(Component.literal("← Cerrar"), btn -> onClose())
                        .bounds(panelX + PANEL_W - 90, panelY + 6, 80, 20)
                        .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        var c = ConfigManager.get().overlay;
        // Same formulas as init, so text painted here lines up with the widgets placed there.
        int panelX = (this.width  - PANEL_W) / 2;
        int panelY = (this.height - PANEL_H) / 2;

        // Título y subtítulo centrado en el panel.
        drawTitle(context, panelY + 11);
        context.centeredText(font,
                Component.literal("§7atajos · alto contraste · reducir movimiento · tamaño de texto"),
                panelX + PANEL_W / 2, panelY + 22, 0xFFAAAAAA);

        // ── Columna izquierda: Atajos de teclado ──────────────────
        int leftX = panelX + 12;
        int leftY = panelY + HEADER_H + 8;
        drawSectionHeader(context, "ATAJOS DE TECLADO", leftX, leftY);

        int ky = leftY + 14;
        ky = drawKey(context, leftX, ky, "M", "Mostrar / ocultar overlay", ACCENT_GREEN);
        ky = drawKey(context, leftX, ky, "N", "Abrir Configuración",       ACCENT_GREEN);
        ky = drawKey(context, leftX, ky, "(libre)", "Limpiar overlay",        ACCENT_GRAY);
        ky = drawKey(context, leftX, ky, "(libre)", "Modo FULL/COMPACT/MINIMAL", ACCENT_GRAY);
        ky = drawKey(context, leftX, ky, "(libre)", "Scroll arriba en historial",    ACCENT_GRAY);
        ky = drawKey(context, leftX, ky, "(libre)", "Scroll abajo en historial",     ACCENT_GRAY);

        ky += 10;
        context.text(font, Component.literal("§eEn pantallas de configuración:"), leftX, ky, 0xFFFFFF55);
        ky += 13;
        ky = drawKey(context, leftX, ky, "Tab",   "Siguiente campo",           ACCENT_AMBER);
        ky = drawKey(context, leftX, ky, "Esc",   "Volver / cancelar",         ACCENT_AMBER);
        ky = drawKey(context, leftX, ky, "Enter", "Confirmar",                 ACCENT_AMBER);

        ky += 4;
        context.text(font, Component.literal("§7Reasigna desde Opciones → Controles → TelsaNix"), leftX, ky, 0xFFAAAAAA);

        // ── Columna derecha: Accesibilidad ────────────────────────
        int rightX = panelX + LEFT_PANE_W + GAP + 12;
        int rightW = PANEL_W - LEFT_PANE_W - GAP - 2 * 12;
        // The section header uses HEADER_H + 8 while init starts the buttons at HEADER_H + 36, so
        // the header sits just above them.
        int rightY = panelY + HEADER_H + 8;
        // rightH = 290 - 32 - 8 - 16 = 234.
        int rightH = PANEL_H - HEADER_H - 8 - 16; // deja línea de footer
        drawSectionHeader(context, "ACCESIBILIDAD", rightX, rightY);

        // Refresca los labels por si el usuario cambió algo en otra pantalla.
        if (reduceMotionBtn != null) reduceMotionBtn.setMessage(Component.literal(toggleLabel("Reducir movimiento", c.reduceMotion)));
        if (themeBtn != null)        themeBtn.setMessage(Component.literal("✦  Tema: " + c.theme.name()));

        // Línea info de tamaño actual + muestra del tema (un swatch).
        int infoY = rightY + rightH - 50;
        // infoY = rightY + 234 - 50, i.e. panelY + 224, below the three rows of buttons.
        context.text(font, Component.literal("§7Tamaño de texto del overlay"), rightX + 8, infoY + 6, 0xFFAAAAAA);
        context.text(font, Component.literal(String.format("§e§l%.1fx", c.textScale)), rightX + 8, infoY + 20, ACCENT_AMBER);

        // Muestra del tema actual: rectángulo con el bg + texto del color configurado.
        int swX = rightX + rightW - 52;
        int swY = infoY + 6;
        int swW = 36;
        int swH = 24;
        // OR-ing 0xFF000000 onto the low 24 bits makes the swatch opaque whatever alpha the colour
        // carries. resolvedBg receives backgroundColor, the value the theme buttons overwrite for
        // non-CUSTOM themes.
        context.fill(swX, swY, swX + swW, swY + swH, 0xFF000000 | (c.theme.resolvedBg(c.backgroundColor) & 0xFFFFFF));
        context.fill(swX,        swY,        swX + swW, swY + 1,      0xFFFFFFFF);
        context.fill(swX,        swY + swH - 1, swX + swW, swY + swH, 0xFF000000);
        // The sample text takes the theme's textColor, forced opaque the same way.
        context.centeredText(font, Component.literal("§faa"), swX + swW / 2, swY + 8, 0xFF000000 | (c.theme.textColor & 0xFFFFFF));

        // Footer con Esc y autosave hint, alineado al centro del panel.
        int fy = panelY + PANEL_H - 14;
        context.centeredText(font,
                Component.literal("§7Esc volver  ·  Los cambios se guardan automáticamente"),
                panelX + PANEL_W / 2, fy, 0xFF888888);

        // Called after the custom drawing, so anything it paints lands over the text and swatch
        // above.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    /**
     * The chip is sized to the key text plus 4 px padding on each side, filled with the accent
     * through ColorUtil.withAlpha at 0.18 and topped by a 1 px line at 0.6; the description starts
     * 8 px past the chip. Returning y + 13 lets calls chain down the column: a row at leftY + 14
     * leaves the next at leftY + 27.
     */
    private int drawKey(GuiGraphicsExtractor ctx, int x, int y, String key, String desc, int accentColor) {
        int kw = font.width(key) + 8;
        ctx.fill(x, y - 1, x + kw, y + 10, ColorUtil.withAlpha(accentColor, 0.18f));
        ctx.fill(x, y - 1, x + kw, y,       ColorUtil.withAlpha(accentColor, 0.6f));
        ctx.text(font, "§f" + key, x + 4, y + 1, 0xFFFFFFFF, false);
        ctx.text(font, Component.literal("§f" + desc), x + kw + 8, y + 1, 0xFFFFFFFF);
        return y + 13;
    }

    /** "✓ Label: ON" en verde o "✗ Label: OFF" en rojo para toggles largos. */
    private static String toggleLabel(String name, boolean on) {
        return (on ? "§a✓  " : "§c✗  ") + name + ": " + (on ? "ON" : "OFF");
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() {
        // Button edits live only in memory until this save, and the close button also routes
        // through here.
        ConfigManager.save();
        minecraft.gui.setScreen(parent);
    }
}
