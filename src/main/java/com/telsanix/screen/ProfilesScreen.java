/*
 * Shows a centered 560×290 panel for managing overlay profiles: a scrollable card list on the
 * left, a detail and action pane on the right, and a keyboard-hint footer with a timed status
 * line. Every render and input handler re-reads ProfileManager.names(), and selectedIndex and
 * scrollTop are positions in that list, so every action works on the name currently at the
 * selected position. One EditBox serves both the "new" and "rename" prompts; while promptMode is
 * not NONE, keys and clicks go to the prompt first. Closing the screen saves through ConfigManager
 * and returns to the parent screen.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.config.ProfileManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Gestor completo de perfiles de configuración del overlay.
 *
 * <p>Layout (panel 560×290 centrado):
 * <ul>
 *   <li>Header con título + contador</li>
 *   <li>Lista izquierda (220×scroll): todos los perfiles, indicador del activo</li>
 *   <li>Panel derecho (304): detalle del seleccionado, preview de settings básicos
 *       y stack de botones de acción en 2 columnas</li>
 *   <li>Footer con hints de teclado</li>
 * </ul>
 *
 * <p>Modal propio para "nuevo" y "renombrar" (pequeño EditBox, Enter acepta / Esc cancela).
 * Las acciones siempre usan el perfil seleccionado, no el activo.
 */
public class ProfilesScreen extends AbstractNexusScreen {

    // ── Layout ────────────────────────────────────────────────────────────────
    private static final int PANEL_W      = 560;
    /**
     * Layout sizes in GUI pixels. With these values the right pane starts 244 px into the panel
     * and is 304 px wide, and the list spans 5 × (32 + 4) = 180 px below the header.
     */
    private static final int PANEL_H      = 290;
    private static final int HEADER_H     = 32;
    private static final int LEFT_PANE_W  = 220;
    private static final int GAP          = 12;
    private static final int CARD_H       = 32;
    private static final int CARD_GAP     = 4;
    /**
     * Number of card slots drawn at once; scrolling, click hit-testing and ensureVisible all
     * assume this same window size.
     */
    private static final int VISIBLE_CARDS = 5;

    // ── Colores ───────────────────────────────────────────────────────────────
    private static final int ACCENT_BLUE     = 0xFF55AAFF;
    private static final int ACCENT_GREEN    = 0xFF53FC18;
    private static final int ACCENT_AMBER    = 0xFFFFAA00;
    private static final int ACCENT_RED      = 0xFFFF5555;
    private static final int ACCENT_VIOLET   = 0xFF9146FF;
    private static final int ACCENT_GRAY     = 0xFF6A6A6A;

    /**
     * Screen restored by onClose once the config has been saved.
     */
    private final Screen parent;

    // Estado
    private int selectedIndex = 0;
    /**
     * Index of the first card drawn; kept between 0 and names.size() - VISIBLE_CARDS by
     * mouseScrolled and adjusted by ensureVisible when the selection moves.
     */
    private int scrollTop     = 0;

    // Modal prompt (new / rename)
    private EditBox promptField;
    /**
     * NONE means no prompt is open; NEW and RENAME decide what submitPrompt does with the field's
     * text and which title renderPrompt draws.
     */
    private PromptMode promptMode = PromptMode.NONE;
    private String promptOriginal = "";     // para renombrar conservar nombre original
    /**
     * Message from validation or from ProfileManager shown in red under the field; an empty string
     * shows the Enter/Esc hint instead.
     */
    private String promptError    = "";
    /**
     * Armed by the first press of Eliminar; only a second press while it is still true deletes.
     */
    private boolean confirmDelete = false;
    private String statusMsg      = "";
    /**
     * Time from System.currentTimeMillis() when statusMsg was set; renderFooter shows the message
     * for 4 000 ms after this.
     */
    private long   statusMsgShownMs = 0;

    /**
     * Kinds of modal prompt the shared EditBox can be serving.
     */
    private enum PromptMode { NONE, NEW, RENAME }

    /**
     * The parent is kept only so onClose can return to it.
     */
    public ProfilesScreen(Screen parent) {
        super(Component.literal("Perfiles de overlay"));
        this.parent = parent;
    }

    // ── Inicialización ────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // init runs again when the window is resized, so the selection is re-checked against the
        // current profile list before widgets are placed.
        List<String> names = ProfileManager.names();
        if (selectedIndex < 0 || selectedIndex >= names.size()) {
            // An out-of-range selection falls back to the active profile's position, or to 0 if
            // indexOf returns -1; e.g. names [a, b, c] with active "b" gives 1.
            selectedIndex = Math.max(0, names.indexOf(ProfileManager.activeName()));
        }
        // Scrolls the list so the chosen card is inside the five visible slots.
        ensureVisible(selectedIndex);

        // Centering with integer division; e.g. a 854×480 GUI gives panelX 147 and panelY 95.
        // Render and input handlers repeat this same math.
        int panelX = (width  - PANEL_W) / 2;
        int panelY = (height - PANEL_H) / 2;

        // The right pane starts after the list plus two gaps and is 560 − 220 − 36 = 304 px wide,
        // leaving a gap on both sides.
        int rightX = panelX + LEFT_PANE_W + GAP * 2;
        int rightW = PANEL_W - LEFT_PANE_W - GAP * 3;

        // ── Grid de acciones (2×3) abajo-derecha ──
        int rightTop = panelY + HEADER_H + GAP;
        // Button grid sits 86 px above the panel bottom; three rows of 22 px with 4 px spacing
        // start at offsets 204, 230 and 256 and the last ends 12 px above the bottom.
        int gridY    = panelY + PANEL_H - 86;
        // Two columns sharing the pane with one gap between them: (304 − 12) / 2 = 146 px each.
        int colW     = (rightW - GAP) / 2;
        int btnH     = 22;
        int rowH     = btnH + 4;

        // Fila 1: Activar / Renombrar
        addButton(rightX,                   gridY,         colW, btnH,
                "✓  Activar",        ACCENT_GREEN, "Cargar este perfil (Enter)",
                this::doActivate);
        addButton(rightX + colW + GAP,      gridY,         colW, btnH,
                "✎  Renombrar",      ACCENT_BLUE,  "Cambiar el nombre (F2)",
                () -> openPrompt(PromptMode.RENAME));

        // Fila 2: Duplicar / Eliminar
        addButton(rightX,                   gridY + rowH,  colW, btnH,
                "⎘  Duplicar",       ACCENT_VIOLET,"Crear una copia (Ctrl+D)",
                this::doDuplicate);
        addButton(rightX + colW + GAP,      gridY + rowH,  colW, btnH,
                "✗  Eliminar",       ACCENT_RED,   "Borrar el perfil seleccionado (Del)",
                this::doDelete);

        // Fila 3: Exportar / Importar
        addButton(rightX,                   gridY + rowH * 2, colW, btnH,
                "⇪  Exportar JSON",  ACCENT_AMBER, "Copiar el JSON al portapapeles (Ctrl+C)",
                this::doExport);
        addButton(rightX + colW + GAP,      gridY + rowH * 2, colW, btnH,
                "⇩  Importar JSON",  ACCENT_AMBER, "Pegar JSON del portapapeles como nuevo (Ctrl+V)",
                this::doImport);

        // ── Botón "+ Nuevo perfil" debajo de la lista ──
        int newBtnX = panelX + GAP;
        // Placed 6 px under the five-card list area: 32 + 12 + 36 × 5 + 6 = 230 px below the panel
        // top.
        int newBtnY = panelY + HEADER_H + GAP + (CARD_H + CARD_GAP) * VISIBLE_CARDS + 6;
        addRenderableWidget(Button.builder(Component.literal("+  Nuevo perfil"), btn -> openPrompt(PromptMode.NEW))
                .tooltip(Tooltip.create(Component.literal("Crear un perfil clonando el activo (Ctrl+N)")))
                .bounds(newBtnX, newBtnY, LEFT_PANE_W, 20)
                .build());

        // ── Botón cerrar ──
        addRenderableWidget(Button.builder(Component.literal("← Cerrar"), btn -> onClose())
                .bounds(panelX + PANEL_W - 90, panelY + 6, 80, 20)
                .build());

        // ── Prompt modal: EditBox oculto hasta abrirlo ──
        String promptValue = promptField != null ? promptField.getValue() : "";
        // A new EditBox is built on every init, so the previous field's text is read first and
        // copied in below; its position here is only initial, as renderPrompt moves and resizes it
        // each frame.
        promptField = new EditBox(font, width / 2 - 130, height / 2 + 60, 260, 18,
                Component.literal("nombre"));
        // Caps typed names at 32 characters.
        promptField.setMaxLength(32);
        // The field stays hidden until openPrompt makes it visible. A prompt open over a resize
        // keeps its field visible, focused and with its text.
        promptField.setValue(promptValue);
        promptField.setVisible(promptMode != PromptMode.NONE);
        addRenderableWidget(promptField);
        if (promptMode != PromptMode.NONE) this.setFocused(promptField);
    }

    /**
     * Shared builder for the six action buttons. The accent argument is accepted but not passed to
     * the Button, so each button's look comes from the default builder.
     */
    private void addButton(int x, int y, int w, int h, String label, int accent,
                           String tooltip, Runnable action) {
        addRenderableWidget(Button.builder(Component.literal(label), btn -> action.run())
                .tooltip(Tooltip.create(Component.literal(tooltip)))
                .bounds(x, y, w, h)
                .build());
    }

    // ── Render principal ──────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        // Recomputed every frame from the current width and height so drawing matches the widgets
        // placed in init.
        int panelX = (width  - PANEL_W) / 2;
        int panelY = (height - PANEL_H) / 2;

        // Borde del panel
        AbstractPlatformAuthScreen.drawBorder(context, panelX, panelY, PANEL_W, PANEL_H, 0xFF555555);

        // Custom panel content is drawn first and super.extractRenderState last, so the registered
        // widgets are drawn after it.
        renderHeader(context, panelX, panelY);
        renderList(context, panelX, panelY, mouseX, mouseY);
        renderDetail(context, panelX, panelY);
        renderFooter(context, panelX, panelY);

        if (promptMode != PromptMode.NONE) {
            renderPrompt(context);
        }

        // The prompt veil and box are drawn before this call, so the widgets drawn here, including
        // the EditBox, come after them.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    private void renderHeader(GuiGraphicsExtractor ctx, int panelX, int panelY) {
        String titleStr = "❖  Perfiles de overlay";
        ctx.text(font, Component.literal("§l" + titleStr),
                panelX + 12, panelY + 11, 0xFFFFFFFF);

        // Count of saved profiles with the singular form when there is exactly one, e.g. "1 perfil
        // guardado" and "3 perfiles guardados".
        int total = ProfileManager.names().size();
        String sub = "§7" + total + (total == 1 ? " perfil guardado" : " perfiles guardados");
        // The count is placed after the measured bold title plus 2 + 8 px of spacing, so it
        // follows the title whatever width the font gives it.
        ctx.text(font, Component.literal(sub),
                panelX + 12 + 2 + font.width("§l" + titleStr) + 8, panelY + 12, 0xFFAAAAAA);

        // Header underline drawn 4 px above the header's bottom edge, inset 8 px on each side.
        divider(ctx, panelX + 8, panelY + HEADER_H - 4, PANEL_W - 16);
    }

    private void divider(GuiGraphicsExtractor ctx, int x, int y, int w) {
        ctx.fill(x, y, x + w, y + 1, 0xFF444444);
    }

    /** Dibuja un "[TAG]" pequeño coloreado y devuelve el ancho usado. */
    private int drawBadge(GuiGraphicsExtractor ctx, String text, int x, int y, int color) {
        // Wraps the tag in brackets; the returned width lets callers lay several badges side by
        // side.
        String s = "[" + text + "]";
        ctx.text(font, Component.literal(s), x, y, color);
        return font.width(s);
    }

    private void renderList(GuiGraphicsExtractor ctx, int panelX, int panelY, int mouseX, int mouseY) {
        // The active name is read once per frame; a card is marked active when its name equals it.
        List<String> names = ProfileManager.names();
        String active = ProfileManager.activeName();

        int listX = panelX + GAP;
        int listY = panelY + HEADER_H + GAP;

        // Titulillo
        ctx.text(font, Component.literal("§7§lLISTA"),
                listX + 2, listY - 12, 0xFFAAAAAA);

        // Cards left from scrollTop to the end, capped at five; if scrollTop is at or past the
        // list end this is zero or negative and no card is drawn.
        int visible = Math.min(VISIBLE_CARDS, names.size() - scrollTop);

        for (int i = 0; i < visible; i++) {
            int idx = scrollTop + i;
            String name = names.get(idx);
            int cy = listY + i * (CARD_H + CARD_GAP);
            boolean selected = (idx == selectedIndex);
            boolean isActive = name.equals(active);
            // Hover uses inclusive bounds on the 220×32 card rectangle, matching the hit test in
            // mouseClicked.
            boolean hover    = mouseX >= listX && mouseX <= listX + LEFT_PANE_W
                            && mouseY >= cy  && mouseY <= cy + CARD_H;

            // Acento lateral + fondo según estado
            int accent = isActive ? ACCENT_GREEN : (selected ? ACCENT_BLUE : ACCENT_GRAY);
            // Selected cards get a stronger white tint than hovered ones; a fully transparent
            // value skips the fill altogether.
            int rowBg  = selected ? 0x40FFFFFF : (hover ? 0x20FFFFFF : 0x00000000);
            if (rowBg != 0) ctx.fill(listX, cy, listX + LEFT_PANE_W, cy + CARD_H, rowBg);

            ctx.fill(listX, cy, listX + 3, cy + CARD_H, accent);

            // Nombre
            String nameStr = (isActive ? "§a● " : (selected ? "§b○ " : "§7○ ")) + truncate(name, 22);
            // Names longer than 22 characters are cut by truncate; the prefix marks active cards
            // green, selected ones aqua and the rest gray.
            ctx.text(font, Component.literal(nameStr), listX + 10, cy + 6, 0xFFFFFFFF);

            // Línea secundaria: resumen del perfil
            OverlayConfig pc = ProfileManager.peek(name);
            // Each card loads its profile through ProfileManager.peek and shows a summary of up to
            // 30 characters on the card's lower line.
            String sub = "§8" + truncate(ProfileManager.summary(pc), 30);
            ctx.text(font, Component.literal(sub), listX + 10, cy + CARD_H - 11, 0xFFAAAAAA);

            // Badge "activo" a la derecha
            if (isActive) {
                drawBadge(ctx, "ACTIVO", listX + LEFT_PANE_W - 42, cy + 3, ACCENT_GREEN);
            }
        }

        // Indicadores de scroll
        if (scrollTop > 0) {
            // Shown above the list when earlier cards are scrolled out of view, in the same row as
            // the list title.
            ctx.text(font, Component.literal("§b▲ más arriba"),
                    listX + LEFT_PANE_W / 2 - 20, listY - 12, ACCENT_BLUE);
        }
        // Shown under the five slots when cards exist past the visible window; e.g. 8 profiles
        // with scrollTop 3 shows no down marker since 3 + 5 = 8.
        if (scrollTop + VISIBLE_CARDS < names.size()) {
            int yEnd = listY + VISIBLE_CARDS * (CARD_H + CARD_GAP);
            ctx.text(font, Component.literal("§b▼ más abajo"),
                    listX + LEFT_PANE_W / 2 - 20, yEnd, ACCENT_BLUE);
        }
    }

    private void renderDetail(GuiGraphicsExtractor ctx, int panelX, int panelY) {
        // Same right-pane geometry as init, recomputed so the detail pane lines up with the action
        // buttons.
        int rightX = panelX + LEFT_PANE_W + GAP * 2;
        int rightW = PANEL_W - LEFT_PANE_W - GAP * 3;
        int rightY = panelY + HEADER_H + GAP;

        // Título del panel derecho: nombre del seleccionado + badge de estado
        String n = selectedName();
        // With no selection both the name and config are null, so only the "(sin selección)" title
        // is drawn and the stats block is skipped.
        OverlayConfig c = n != null ? ProfileManager.peek(n) : null;
        String active = ProfileManager.activeName();
        boolean isActive = n != null && n.equals(active);

        ctx.text(font, Component.literal("§l" + (n != null ? truncate(n, 28) : "(sin selección)")),
                rightX + 10, rightY + 10, 0xFFFFFFFF);
        if (n != null) {
            // The badge follows the bold, 28-character-truncated title plus 8 px, measured the
            // same way as the text drawn above.
            int x = rightX + 10 + font.width("§l" + truncate(n, 28)) + 8;
            if (isActive) drawBadge(ctx, "EN USO", x, rightY + 11, ACCENT_GREEN);
            else drawBadge(ctx, "GUARDADO", x, rightY + 11, ACCENT_GRAY);
        }

        // Resumen de stats (2 columnas)
        if (c != null) {
            int sx = rightX + 12, sy = rightY + 28;
            int colW = (rightW - 24) / 2;
            // Null display mode or theme shows the fallback text FULL or DEFAULT; stats use two
            // 140 px columns, (304 − 24) / 2, and rows 14 px apart.
            renderStat(ctx, sx,       sy, "Modo",    c.displayMode != null ? c.displayMode.name() : "FULL");
            renderStat(ctx, sx + colW, sy, "Tema",    c.theme       != null ? c.theme.name()       : "DEFAULT");
            // Scale shows one decimal place, e.g. 1.5 as "1.5x"; opacity is stored as a fraction
            // and shown as a whole percent, e.g. 0.85 as "85%".
            renderStat(ctx, sx,       sy + 14, "Escala",  String.format("%.1fx", c.scale));
            renderStat(ctx, sx + colW, sy + 14, "Opacidad", String.format("%.0f%%", c.opacity * 100));
            renderStat(ctx, sx,       sy + 28, "Mensajes", String.valueOf(c.maxMessages));
            int px = sx + colW, py = sy + 28;
            ctx.text(font, Component.literal("§7Plataformas"), px, py, 0xFFAAAAAA);
            // Platform badges start 78 px into the column, the same offset renderStat gives
            // values, and each one moves the next by its width plus 3 px.
            int pxOff = px + 78;
            if (c.showTwitch)  pxOff += drawBadge(ctx, "T", pxOff, py - 1, ACCENT_VIOLET) + 3;
            if (c.showYoutube) pxOff += drawBadge(ctx, "Y", pxOff, py - 1, 0xFFFF0000) + 3;
            if (c.showKick)    pxOff += drawBadge(ctx, "K", pxOff, py - 1, ACCENT_GREEN) + 3;
            // With no platform enabled a red dash is drawn where the first badge would go.
            if (!c.showTwitch && !c.showYoutube && !c.showKick) {
                ctx.text(font, Component.literal("§c—"), pxOff, py, ACCENT_RED);
            }

            // Flags binarios
            int af = sy + 56;
            String motion = c.reduceMotion ? "§a✓ Reducir movimiento" : "§7✗ Reducir movimiento";
            ctx.text(font, Component.literal(motion), sx, af, 0xFFAAAAAA);
        }

        // Separador sobre los botones
        int actY = panelY + PANEL_H - 100;
        // Section label and rule placed 100 px above the panel bottom, just above the button grid
        // that starts at 86 px.
        ctx.text(font, Component.literal("§7§lACCIONES"), rightX + 2, actY, 0xFFAAAAAA);
        divider(ctx, rightX, actY + 10, rightW);
    }

    /**
     * Label in gray and value in white 78 px to its right, so values in one column line up.
     */
    private void renderStat(GuiGraphicsExtractor ctx, int x, int y, String label, String value) {
        ctx.text(font, Component.literal("§7" + label), x, y, 0xFFAAAAAA);
        ctx.text(font, Component.literal("§f" + value), x + 78, y, 0xFFFFFFFF);
    }

    private void renderFooter(GuiGraphicsExtractor ctx, int panelX, int panelY) {
        // Hints line sits 14 px above the panel's bottom edge, centered on the panel.
        int fy = panelY + PANEL_H - 14;
        String hints = "§7↑↓ navegar  ·  §fEnter§7 activar  ·  §fF2§7 renombrar  ·  §fDel§7 eliminar  ·  §fCtrl+D§7 duplicar  ·  §fCtrl+C/V§7 export/import";
        ctx.centeredText(font, Component.literal(hints), panelX + PANEL_W / 2, fy, 0xFF888888);

        // Flash de status debajo del panel
        if (!statusMsg.isEmpty() && System.currentTimeMillis() - statusMsgShownMs < 4_000) {
            // Status box is sized to the text plus 8 px padding on each side, centered under the
            // panel 6 px below its edge, with an amber top line.
            int sw = font.width(statusMsg) + 16;
            int sx = panelX + (PANEL_W - sw) / 2;
            int sy = panelY + PANEL_H + 6;
            ctx.fill(sx, sy, sx + sw, sy + 16, 0xE0000000);
            ctx.fill(sx, sy,      sx + sw, sy + 1, ACCENT_AMBER);
            ctx.centeredText(font, Component.literal("§e" + statusMsg),
                    panelX + PANEL_W / 2, sy + 4, ACCENT_AMBER);
        }
    }

    // ── Prompt modal (nuevo / renombrar) ─────────────────────────────────────

    private void renderPrompt(GuiGraphicsExtractor ctx) {
        // Velo
        ctx.fill(0, 0, width, height, 0xA0000000);

        // The 320×90 prompt box is centered on the screen; mouseClicked repeats these numbers to
        // decide whether a click falls inside it.
        int pw = 320, ph = 90;
        int px = (width - pw) / 2;
        int py = (height - ph) / 2;

        ctx.fill(px, py, px + pw, py + ph, 0xF0202020);
        AbstractPlatformAuthScreen.drawBorder(ctx, px, py, pw, ph, 0xFF888888);

        // NONE yields an empty title, though this method runs only while a prompt is open.
        String s = switch (promptMode) {
            case NEW    -> "+  Nombre del nuevo perfil";
            case RENAME -> "✎  Renombrar perfil";
            default     -> "";
        };
        ctx.text(font, Component.literal("§l" + s), px + 12, py + 10, 0xFFFFFFFF);
        divider(ctx, px + 8, py + 26, pw - 16);

        // The field follows the centered box every frame, so it stays in place after a resize: 12
        // px inset and 320 − 24 = 296 px wide.
        promptField.setX(px + 12);
        promptField.setY(py + 34);
        promptField.setWidth(pw - 24);
        // Errores bajo el campo
        if (!promptError.isEmpty()) {
            ctx.centeredText(font, Component.literal("§c" + promptError),
                    px + pw / 2, py + 60, ACCENT_RED);
        } else {
            ctx.centeredText(font, Component.literal("§7Enter aceptar  ·  Esc cancelar"),
                    px + pw / 2, py + 60, 0xFFAAAAAA);
        }
    }

    // ── Selección ─────────────────────────────────────────────────────────────

    private String selectedName() {
        // Turns selectedIndex into a name, giving null for an empty list or a stale index so
        // callers can return early.
        List<String> names = ProfileManager.names();
        if (selectedIndex < 0 || selectedIndex >= names.size()) return null;
        return names.get(selectedIndex);
    }

    // ── Acciones ──────────────────────────────────────────────────────────────

    private void doActivate() {
        // Activates the selected profile, not necessarily the active one, and reports it in the
        // status line.
        String n = selectedName(); if (n == null) return;
        ProfileManager.activate(n);
        flash("Activado: " + n);
    }

    private void doDuplicate() {
        String n = selectedName(); if (n == null) return;
        // A null result is treated as failure and leaves the selection alone; on success the copy
        // becomes selected and scrolled into view.
        String created = ProfileManager.duplicate(n);
        if (created != null) {
            flash("Duplicado como: " + created);
            // Auto-seleccionar el nuevo
            int idx = ProfileManager.names().indexOf(created);
            // Clearing confirmDelete keeps an armed delete from applying to the newly selected
            // copy.
            if (idx >= 0) { selectedIndex = idx; ensureVisible(idx); confirmDelete = false; }
        }
    }

    private void doDelete() {
        String n = selectedName(); if (n == null) return;
        // Deletion takes two presses. The first only arms confirmDelete and returns. Selecting
        // another card by click or arrow key, or a new, duplicated or imported one, disarms it, so a
        // confirmation never carries over to a different profile.
        if (!confirmDelete) {
            confirmDelete = true;
            flash("Pulsa Eliminar otra vez para confirmar");
            return;
        }
        confirmDelete = false;
        // A non-null return is shown as the error text; null means the profile was removed.
        String err = ProfileManager.delete(n);
        if (err != null) {
            flash(err);
        } else {
            flash("Borrado: " + n);
            // Selection moves to the previous entry, or stays at 0, so it points at a neighbour of
            // the removed profile.
            selectedIndex = Math.max(0, selectedIndex - 1);
        }
    }

    /**
     * Serializes the selected profile and puts the JSON on the system clipboard, reporting its
     * length.
     */
    private void doExport() {
        String n = selectedName(); if (n == null) return;
        String json = ProfileManager.exportJson(n);
        if (json == null) { flash("Error al exportar."); return; }
        // Goes through Minecraft's keyboard handler, which owns clipboard access for the game
        // window.
        Minecraft.getInstance().keyboardHandler.setClipboard(json);
        flash("JSON copiado al portapapeles (" + json.length() + " B)");
    }

    private void doImport() {
        // Reads the clipboard; a null or whitespace-only value stops before any parsing.
        String json = Minecraft.getInstance().keyboardHandler.getClipboard();
        if (json == null || json.isBlank()) {
            flash("Portapapeles vacío.");
            return;
        }
        // The clipboard JSON becomes a new profile with "importado" passed as the name argument; a
        // null result is reported as invalid JSON or a taken name.
        String created = ProfileManager.importJson(json, "importado");
        if (created == null) {
            flash("JSON inválido o nombre tomado.");
            return;
        }
        flash("Importado: " + created);
        int idx = ProfileManager.names().indexOf(created);
        if (idx >= 0) { selectedIndex = idx; ensureVisible(idx); confirmDelete = false; }
    }

    /**
     * Sets the mode, clears any old error and fills the field: the current name for rename, empty
     * for new.
     */
    private void openPrompt(PromptMode mode) {
        promptMode = mode;
        promptError = "";
        if (mode == PromptMode.RENAME) {
            String n = selectedName();
            // Rename with nothing selected drops back to NONE before the field is shown, so no
            // prompt appears.
            if (n == null) { promptMode = PromptMode.NONE; return; }
            promptOriginal = n;
            promptField.setValue(n);
        } else if (mode == PromptMode.NEW) {
            promptOriginal = "";
            promptField.setValue("");
        }
        // The field is focused both on itself and as the screen's focused child so typing reaches
        // it.
        promptField.setVisible(true);
        promptField.setFocused(true);
        this.setFocused(promptField);
    }

    /**
     * Hides and unfocuses the field and resets mode and error; the typed text stays in the field
     * until the next openPrompt.
     */
    private void closePrompt() {
        promptMode  = PromptMode.NONE;
        promptError = "";
        promptField.setVisible(false);
        promptField.setFocused(false);
    }

    /**
     * Runs on Enter while a prompt is open. Any error keeps the prompt open with the message in
     * promptError; only success reaches closePrompt.
     */
    private void submitPrompt() {
        // Surrounding spaces are dropped before validating or saving the name.
        String name = promptField.getValue().trim();
        if (promptMode == PromptMode.RENAME) {
            // Renames from the name captured when the prompt opened, not the current selection, so
            // a list change in between does not retarget it.
            String err = ProfileManager.rename(promptOriginal, name);
            if (err != null) { promptError = err; return; }
            flash("Renombrado: " + promptOriginal + " → " + name);
            int idx = ProfileManager.names().indexOf(name);
            if (idx >= 0) selectedIndex = idx;
        } else if (promptMode == PromptMode.NEW) {
            // New names are checked before create is called; the null second argument is passed
            // for the new-profile case.
            String err = ProfileManager.validateName(name, null);
            if (err != null) { promptError = err; return; }
            String created = ProfileManager.create(name);
            // A null from create after validation passed is shown as a generic failure.
            if (created == null) { promptError = "No se pudo crear."; return; }
            flash("Creado: " + created);
            int idx = ProfileManager.names().indexOf(created);
            if (idx >= 0) { selectedIndex = idx; ensureVisible(idx); confirmDelete = false; }
        }
        // Reached only after a rename or create succeeded.
        closePrompt();
    }

    /**
     * Replaces any current status message and restarts its 4-second display window.
     */
    private void flash(String msg) {
        statusMsg = msg;
        statusMsgShownMs = System.currentTimeMillis();
    }

    // ── Scroll utils ──────────────────────────────────────────────────────────

    private void ensureVisible(int idx) {
        // Scrolls up so a card above the window becomes the first slot.
        if (idx < scrollTop)                   scrollTop = idx;
        // Scrolls down so a card below the window becomes the last slot; e.g. scrollTop 0 and idx
        // 7 give 7 − 5 + 1 = 3, showing cards 3 to 7.
        if (idx >= scrollTop + VISIBLE_CARDS) scrollTop = idx - VISIBLE_CARDS + 1;
        // Guards against negative indices such as -1 from a failed lookup.
        if (scrollTop < 0)                    scrollTop = 0;
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Click coordinates come from the event record in GUI pixels.
        double mouseX = event.x();
        double mouseY = event.y();
        // Modal prompt bloquea clicks al fondo
        if (promptMode != PromptMode.NONE) {
            // Same centered 320×90 box as renderPrompt; a click outside it closes the prompt and
            // is consumed, so nothing behind it reacts.
            int pw = 320, ph = 90;
            int px = (width - pw) / 2, py = (height - ph) / 2;
            if (mouseX < px || mouseX > px + pw || mouseY < py || mouseY > py + ph) {
                closePrompt();
                return true;
            }
            // Clicks inside the box go to the default handling so the EditBox can take focus and
            // move its cursor.
            return super.mouseClicked(event, doubleClick);
        }
        // Click en la tarjeta → seleccionar
        int panelX = (width  - PANEL_W) / 2;
        int panelY = (height - PANEL_H) / 2;
        int listX  = panelX + GAP;
        int listY  = panelY + HEADER_H + GAP;
        List<String> names = ProfileManager.names();
        // Hit-tests only the cards drawn, from scrollTop onward, using the same inclusive bounds
        // as the hover check.
        int visible = Math.min(VISIBLE_CARDS, names.size() - scrollTop);
        for (int i = 0; i < visible; i++) {
            int cy = listY + i * (CARD_H + CARD_GAP);
            if (mouseX >= listX && mouseX <= listX + LEFT_PANE_W
                    && mouseY >= cy && mouseY <= cy + CARD_H) {
                // A click selects the card and disarms delete confirmation; it does not activate
                // the profile.
                selectedIndex = scrollTop + i;
                confirmDelete = false;
                return true;
            }
        }
        // Clicks outside the cards fall through so the buttons receive them.
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Scrolls the list one card per wheel step while the pointer is over the five-card area.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double hScroll, double vScroll) {
        int panelX = (width - PANEL_W) / 2;
        int panelY = (height - PANEL_H) / 2;
        int listX  = panelX + GAP;
        int listY  = panelY + HEADER_H + GAP;
        // List area height: 5 × (32 + 4) = 180 px.
        int listH  = VISIBLE_CARDS * (CARD_H + CARD_GAP);
        if (mx >= listX && mx <= listX + LEFT_PANE_W
                && my >= listY && my <= listY + listH) {
            // Largest useful scrollTop; e.g. 8 profiles give 3, and 5 or fewer give 0.
            int max = Math.max(0, ProfileManager.names().size() - VISIBLE_CARDS);
            // A positive vertical delta moves up one card and anything else down one, clamped to
            // 0..max.
            scrollTop = Math.max(0, Math.min(max, scrollTop + (vScroll > 0 ? -1 : 1)));
            return true;
        }
        return super.mouseScrolled(mx, my, hScroll, vScroll);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // GLFW key code and modifier bitmask from the event.
        int key = event.key();
        int modifiers = event.modifiers();
        // Prompt activo tiene prioridad
        if (promptMode != PromptMode.NONE) {
            // While a prompt is open, Enter submits and Escape cancels, and all other keys take
            // the default path with the focused field.
            if (key == GLFW.GLFW_KEY_ENTER) { submitPrompt(); return true; }
            if (key == GLFW.GLFW_KEY_ESCAPE) { closePrompt(); return true; }
            // Shortcuts below are skipped while a prompt is open, so typed letters never trigger
            // actions.
            return super.keyPressed(event);
        }

        List<String> names = ProfileManager.names();
        // Arrow keys clamp at the list ends, scroll the card into view and disarm delete
        // confirmation.
        if (key == GLFW.GLFW_KEY_DOWN && !names.isEmpty()) {
            selectedIndex = Math.min(selectedIndex + 1, names.size() - 1);
            ensureVisible(selectedIndex); confirmDelete = false; return true;
        }
        if (key == GLFW.GLFW_KEY_UP && !names.isEmpty()) {
            selectedIndex = Math.max(selectedIndex - 1, 0);
            ensureVisible(selectedIndex); confirmDelete = false; return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER) { doActivate(); return true; }
        if (key == GLFW.GLFW_KEY_F2)    { openPrompt(PromptMode.RENAME); return true; }
        // Backspace triggers delete like the Delete key, so it also needs two presses.
        if (key == GLFW.GLFW_KEY_DELETE || key == GLFW.GLFW_KEY_BACKSPACE) { doDelete(); return true; }

        // Control shortcuts test the modifier bit, so other modifiers held at the same time do not
        // block them.
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        if (ctrl && key == GLFW.GLFW_KEY_D) { doDuplicate(); return true; }
        if (ctrl && key == GLFW.GLFW_KEY_C) { doExport();    return true; }
        if (ctrl && key == GLFW.GLFW_KEY_V) { doImport();    return true; }
        if (ctrl && key == GLFW.GLFW_KEY_N) { openPrompt(PromptMode.NEW); return true; }
        return super.keyPressed(event);
    }

    // ── Cierre ────────────────────────────────────────────────────────────────

    @Override public boolean shouldCloseOnEsc() { return promptMode == PromptMode.NONE; }

    /**
     * Saves the config before switching screens so changes made here are written when leaving.
     */
    @Override
    public void onClose() {
        // Save runs whether the screen closes through Esc or the Cerrar button, since both end
        // here.
        ConfigManager.save();
        minecraft.gui.setScreen(parent);
    }

    // ── Utils ─────────────────────────────────────────────────────────────────

    private static String truncate(String s, int maxChars) {
        // Null gives an empty string, so callers can pass unchecked values.
        if (s == null) return "";
        // Longer strings keep maxChars − 1 characters plus an ellipsis, so the result is exactly
        // maxChars long; e.g. a 30-character name with 22 becomes 21 characters and "…".
        return s.length() <= maxChars ? s : s.substring(0, maxChars - 1) + "…";
    }
}
