/*
 * Edits the blockedWords and blockedUsers lists from ConfigManager.get(), shown side by side with
 * a text field and an add button above each. Entries are lowercased and deduplicated on add, and
 * each entry added or removed triggers a save right away. Mouse clicks and keys both edit the
 * lists through a selection index kept per column. init, extractRenderState and mouseClicked each
 * recompute positions from the screen size, so they must share the same offsets for clicks to land
 * on what was drawn.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class BlocklistScreen extends AbstractNexusScreen {

    private final Screen parent;
    private EditBox wordField;
    private EditBox userField;

    /**
     * -1 means no row is selected, otherwise it is an index into the matching list. The two
     * selections are independent, so both columns can hold one at once.
     */
    private int selectedWordIdx = -1;
    private int selectedUserIdx = -1;

    private static final int PANEL_W = 340;
    private static final int ROW_H   = 16;
    /**
     * Row geometry shared by renderList and mouseClicked: the label spans COL_W - DEL_W - 4 = 134
     * px and the X box 20 px, starting 2 px after it.
     */
    private static final int COL_W   = 160;
    private static final int DEL_W   = 22;

    public BlocklistScreen(Screen parent) {
        super(Component.literal("Lista de Bloqueo"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // The lists start at topY + 20, below the 16 px fields.
        int topY = this.height / 2 - 90;

        int halfW = 134; // px por campo de texto
        final int btnW = 30;

        // ---- Palabras ----
        wordField = addRenderableWidget(new EditBox(this.font,
                cx - PANEL_W / 2 + 5, topY, halfW, 16,
                Component.literal("palabra")));
        wordField.setHint(Component.literal("Palabra a bloquear..."));
        wordField.setMaxLength(64);

        // "+W" añade la palabra; Enter hace lo mismo (manejado en keyPressed).
        addRenderableWidget(Button.builder(Component.literal("+W"), btn -> addWord())
                .bounds(cx - PANEL_W / 2 + 5 + halfW + 2, topY, btnW, 16)
                .build());

        // ---- Usuarios ----
        userField = addRenderableWidget(new EditBox(this.font,
                cx + 5, topY, halfW, 16,
                Component.literal("usuario")));
        userField.setHint(Component.literal("Usuario a bloquear..."));
        userField.setMaxLength(64);

        addRenderableWidget(Button.builder(Component.literal("+U"), btn -> addUser())
                .bounds(cx + 5 + halfW + 2, topY, btnW, 16)
                .build());

        // Back
        addRenderableWidget(Button.builder(Component.literal("← Volver"), btn -> {
            ConfigManager.save();
            minecraft.gui.setScreen(parent);
        }).bounds(cx - 55, this.height / 2 + 90, 110, 18).build());
    }

    private void addWord() {
        String w = wordField.getValue().trim();
        // Blank input returns early without clearing the field or touching the selection.
        if (w.isEmpty()) return;
        var words = ConfigManager.get().blockedWords;
        // Entries are stored lowercased, so "Spam" and "spam" count as one. The field is cleared
        // even when the entry already exists, but a save runs only when the list changed.
        if (!words.contains(w.toLowerCase())) {
            words.add(w.toLowerCase());
            ConfigManager.save();
        }
        wordField.setValue("");
        selectedWordIdx = -1;
    }

    private void addUser() {
        String u = userField.getValue().trim();
        if (u.isEmpty()) return;
        var users = ConfigManager.get().blockedUsers;
        if (!users.contains(u.toLowerCase())) {
            users.add(u.toLowerCase());
            ConfigManager.save();
        }
        userField.setValue("");
        selectedUserIdx = -1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {

        int cx = this.width / 2;
        int topY = this.height / 2 - 90;
        List<String> words = ConfigManager.get().blockedWords;
        List<String> users = ConfigManager.get().blockedUsers;

        // At least 1 so the hint clears the "(vacío)" placeholder when both lists are empty; 3
        // words and 1 user give 3 rows and put the hint at listY + 3 * 19 + 8 = listY + 65.
        int maxRows = Math.max(Math.max(words.size(), users.size()), 1);
        int panelX = cx - PANEL_W / 2;
        int panelY = topY - 28;

        drawTitle(context, panelY + 8);

        int colLeftX  = panelX + 5;
        int colRightX = cx + 5;

        // Cabeceras de columna
        drawSectionHeader(context, "PALABRAS BLOQUEADAS", colLeftX, topY - 10);
        drawSectionHeader(context, "USUARIOS BLOQUEADOS", colRightX, topY - 10);

        // Render widgets base
        super.extractRenderState(context, mouseX, mouseY, delta);

        // Listas
        int listY = topY + 16 + 4;
        // listY must match the value recomputed in mouseClicked. The lists draw after the
        // superclass call, so they lie over anything it painted.
        renderList(context, words, colLeftX, listY, selectedWordIdx, mouseX, mouseY, true);
        renderList(context, users, colRightX, listY, selectedUserIdx, mouseX, mouseY, false);

        // Hint de teclado bajo las listas
        context.centeredText(this.font,
                Component.literal("§7↑↓ navegar · Del eliminar · Enter añadir"),
                cx, listY + maxRows * (ROW_H + 3) + 8, 0xFF888888);
    }

    private void renderList(GuiGraphicsExtractor context, List<String> items, int x, int y,
                             int selectedIdx, int mx, int my, boolean isWords) {
        // An empty list shows only the placeholder, so that column has no rows to click.
        if (items.isEmpty()) {
            context.text(this.font, Component.literal("§7(vacío)"), x + 2, y + 3, 0xFF666666);
            return;
        }
        // delX = x + 136, the same offset mouseClicked computes as colX + COL_W - DEL_W - 2.
        int rowW = COL_W - DEL_W - 4;
        int delX = x + rowW + 2;

        for (int i = 0; i < items.size(); i++) {
            // Rows are ROW_H + 3 = 19 px apart, so row 2 starts at y + 38.
            int rowY = y + i * (ROW_H + 3);
            boolean sel = (i == selectedIdx);
            // Hover spans the full COL_W, including the X box, so pointing at the X also tints the
            // row; the selection colour overrides hover.
            boolean hov = mx >= x && mx <= x + COL_W && my >= rowY && my <= rowY + ROW_H;

            // Fondo fila
            context.fill(x, rowY, x + rowW, rowY + ROW_H,
                    sel ? 0x80FF5555 : (hov ? 0x40FF5555 : 0x33444444));
            context.text(this.font, Component.literal(items.get(i)), x + 3, rowY + 3, 0xFFFFCCCC);

            // Botón eliminar
            boolean hDel = mx >= delX && mx <= delX + DEL_W - 2 && my >= rowY && my <= rowY + ROW_H;
            context.fill(delX, rowY, delX + DEL_W - 2, rowY + ROW_H,
                    hDel ? 0xAAFF3333 : 0x55FF3333);
            context.centeredText(this.font, Component.literal("§cX"),
                    delX + (DEL_W - 2) / 2, rowY + 3, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled here. These checks run before super.mouseClicked, so a
        // hit on a row or an X is consumed and never reaches the widgets.
        if (event.button() == 0) {
            int cx = this.width / 2;
            int topY = this.height / 2 - 90;
            int listY = topY + 16 + 4;

            // Posición del ratón
            double mx = event.x(), my = event.y();

            int wColX = cx - PANEL_W / 2 + 5;
            int wDelX = wColX + COL_W - DEL_W - 2;
            var words = ConfigManager.get().blockedWords;
            for (int i = 0; i < words.size(); i++) {
                int rowY = listY + i * (ROW_H + 3);
                if (my >= rowY && my <= rowY + ROW_H) {
                    if (mx >= wDelX && mx <= wDelX + DEL_W - 2) {
                        // After a removal a selection below the row moves up with its entry, and
                        // is clamped to the new last index. An emptied list leaves -1.
                        words.remove(i); ConfigManager.save();
                        // Removing row 1 while row 3 is selected moves the selection to 2, which
                        // still holds the same word. Removing the selected row itself keeps the
                        // index, which now points at the next entry.
                        if (i < selectedWordIdx) selectedWordIdx--;
                        if (selectedWordIdx >= words.size()) selectedWordIdx = words.size() - 1;
                        return true;
                    }
                    // The label area ends just before the X box. Clicking the selected row clears
                    // the selection, and clicking any other row selects it.
                    if (mx >= wColX && mx < wDelX) {
                        selectedWordIdx = selectedWordIdx == i ? -1 : i;
                        return true;
                    }
                }
            }

            int uColX = cx + 5;
            int uDelX = uColX + COL_W - DEL_W - 2;
            var users = ConfigManager.get().blockedUsers;
            for (int i = 0; i < users.size(); i++) {
                int rowY = listY + i * (ROW_H + 3);
                if (my >= rowY && my <= rowY + ROW_H) {
                    if (mx >= uDelX && mx <= uDelX + DEL_W - 2) {
                        users.remove(i); ConfigManager.save();
                        if (i < selectedUserIdx) selectedUserIdx--;
                        if (selectedUserIdx >= users.size()) selectedUserIdx = users.size() - 1;
                        return true;
                    }
                    if (mx >= uColX && mx < uDelX) {
                        selectedUserIdx = selectedUserIdx == i ? -1 : i;
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Enter añade desde el campo enfocado
        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            if (wordField.isFocused()) { addWord(); return true; }
            if (userField.isFocused()) { addUser(); return true; }
        }

        var words = ConfigManager.get().blockedWords;
        var users = ConfigManager.get().blockedUsers;

        // The word selection takes priority. With nothing selected in either column, the key is
        // still consumed.
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            if (selectedWordIdx >= 0) selectedWordIdx = Math.min(selectedWordIdx + 1, words.size() - 1);
            else if (selectedUserIdx >= 0) selectedUserIdx = Math.min(selectedUserIdx + 1, users.size() - 1);
            return true;
        }
        // If the word selection is at 0, the user branch is tried instead, so UP may move the user
        // selection. Both arrow branches return true, so these keys never reach super.keyPressed.
        if (keyCode == GLFW.GLFW_KEY_UP) {
            if (selectedWordIdx > 0) selectedWordIdx--;
            else if (selectedUserIdx > 0) selectedUserIdx--;
            return true;
        }
        // DELETE o BACKSPACE con seleccion
        if (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            // Skipped while either field has focus so Backspace still edits text there. The
            // size check covers a list that shrank since the index was set.
            if (selectedWordIdx >= 0 && selectedWordIdx < words.size() && !wordField.isFocused() && !userField.isFocused()) {
                words.remove(selectedWordIdx); ConfigManager.save();
                // The index now points at the entry that slid into its place and is pulled back
                // only when past the end: [a, b, c] with 2 selected leaves 1, and an emptied list
                // leaves -1.
                if (selectedWordIdx >= words.size()) selectedWordIdx = words.size() - 1;
                return true;
            }
            // Reached only when no word was removed, so a word selection wins when both columns
            // have one.
            if (selectedUserIdx >= 0 && selectedUserIdx < users.size() && !userField.isFocused() && !wordField.isFocused()) {
                users.remove(selectedUserIdx); ConfigManager.save();
                if (selectedUserIdx >= users.size()) selectedUserIdx = users.size() - 1;
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() {
        ConfigManager.save();
        minecraft.gui.setScreen(parent);
    }
}
