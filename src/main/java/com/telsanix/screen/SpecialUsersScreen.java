/*
 * Edits one user list from the config, picked by the group string. users and badge map "team" and
 * "wanted" to their own lists and badge groups and any other string to the first special group;
 * team has no badge. users returns the config's own list, so adding and removing change it in
 * place and then save. Layout comes from helpers rather than stored values, so init, render,
 * clicks and scrolling all agree on where the list starts and how many rows fit.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.SpecialGroup;
import com.telsanix.config.SpecialUser;
import com.telsanix.config.TelsaNixConfig;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Users of a special group ("zeres": specialUsers / zeresGroup, "wanted": wantedUsers /
 * wantedGroup) with the group's badge label and icon URL; "team" edits teamUsers (no badge).
 * Adding or removing a user saves at once; the label and icon are saved on leaving.
 */
public class SpecialUsersScreen extends AbstractNexusScreen {

    private static final int PANEL_W = 300;
    private static final int ROW_H   = 16;
    private static final int DEL_W   = 20;

    private final Screen parent;
    private final String group;
    private EditBox labelField;
    private EditBox iconField;
    private EditBox userField;
    /**
     * Index of the first list row shown. The scroll and remove handlers clamp it between 0 and
     * users().size() - visibleRows().
     */
    private int scroll = 0;

    public SpecialUsersScreen(Screen parent, String group) {
        super(Component.literal(switch (group) {
            case "team" -> "Usuarios del Equipo";
            case "wanted" -> "Usuarios especiales (grupo 2)";
            default -> "Usuarios especiales (grupo 1)";
        }));
        this.parent = parent;
        this.group = group;
    }

    private List<SpecialUser> users() {
        TelsaNixConfig c = ConfigManager.get();
        return switch (group) {
            case "team" -> c.teamUsers;
            case "wanted" -> c.wantedUsers;
            default -> c.specialUsers;
        };
    }

    private SpecialGroup badge() {
        TelsaNixConfig c = ConfigManager.get();
        return switch (group) {
            // There is no badge for the team list, so the label and icon fields are never created
            // and every badge-dependent step checks for null.
            case "team" -> null;
            case "wanted" -> c.wantedGroup;
            default -> c.zeresGroup;
        };
    }

    private int left()   { return (width - PANEL_W) / 2; }
    private int topY()   { return height / 2 - 100; }
    /**
     * The users section starts 50 pixels below the title when the badge row is present and 16 when
     * it is not. The list starts 32 pixels lower still, below the add field.
     */
    private int usersY() { return topY() + (badge() != null ? 50 : 16); }
    private int listY()  { return usersY() + 32; }
    /**
     * Each row takes ROW_H plus a 3-pixel gap, filling down to height / 2 + 72. At height 240 with
     * a badge, listY is 102 and (192 - 102) / 19 gives 4 rows. At least one row is always allowed.
     */
    private int visibleRows() { return Math.max(1, (height / 2 + 72 - listY()) / (ROW_H + 3)); }

    @Override
    protected void init() {
        int x = left();
        SpecialGroup g = badge();
        if (g != null) {
            labelField = addRenderableWidget(new EditBox(font, x, topY() + 28, 100, 16, Component.literal("nombre")));
            labelField.setMaxLength(24);
            labelField.setValue(g.label);
            labelField.setHint(Component.literal("Nombre"));
            iconField = addRenderableWidget(new EditBox(font, x + 106, topY() + 28, PANEL_W - 106, 16, Component.literal("icono")));
            iconField.setMaxLength(512);
            iconField.setValue(g.iconUrl);
            iconField.setHint(Component.literal("URL del icono (png)"));
        }
        userField = addRenderableWidget(new EditBox(font, x, usersY() + 12, PANEL_W - 34, 16, Component.literal("usuario")));
        userField.setMaxLength(64);
        userField.setHint(Component.literal("Usuario a añadir..."));
        addRenderableWidget(Button.builder(Component.literal("+"), btn -> addUser())
                .bounds(x + PANEL_W - 30, usersY() + 12, 30, 16).build());
        standardButton(Component.literal("< Volver"), width / 2 - 55, height / 2 + 80, 110, btn -> onClose());
    }

    private void addUser() {
        String u = userField.getValue().trim();
        if (u.isEmpty()) return;
        // Names are compared ignoring case, so adding alice when Alice is listed changes nothing.
        // The field is cleared either way.
        if (users().stream().noneMatch(s -> s.name.equalsIgnoreCase(u))) {
            users().add(new SpecialUser(u));
            ConfigManager.save();
        }
        userField.setValue("");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int x = left();
        drawTitle(ctx, topY());
        if (badge() != null) drawSectionHeader(ctx, "INSIGNIA: NOMBRE E ICONO", x, topY() + 16);
        List<SpecialUser> list = users();
        drawSectionHeader(ctx, "USUARIOS (" + list.size() + ")", x, usersY());
        // Widgets are drawn first and the list rows afterwards, on top of them.
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        int y = listY();
        if (list.isEmpty()) ctx.text(font, Component.literal("§7(vacío)"), x + 2, y + 3, 0xFF666666);
        int end = Math.min(list.size(), scroll + visibleRows());
        // Each row is a grey name cell plus a 20-pixel red X cell at the right edge, and rows are
        // 19 pixels apart.
        for (int i = scroll; i < end; i++, y += ROW_H + 3) {
            int delX = x + PANEL_W - DEL_W;
            ctx.fill(x, y, delX - 2, y + ROW_H, 0x33444444);
            ctx.text(font, Component.literal(list.get(i).name), x + 3, y + 4, 0xFFFFFFFF);
            ctx.fill(delX, y, x + PANEL_W, y + ROW_H, 0x55FF3333);
            ctx.centeredText(font, Component.literal("§cX"), delX + DEL_W / 2, y + 4, 0xFFFFFFFF);
        }
        // y has moved past the last drawn row, so the count of hidden users appears just below the
        // list.
        if (end < list.size()) drawHint(ctx, "▼ " + (list.size() - end) + " más (rueda del ratón)", x, y + 2);
        drawHint(ctx, "Enter añade · X quita", x, height / 2 + 68);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int delX = left() + PANEL_W - DEL_W;
        List<SpecialUser> list = users();
        int end = Math.min(list.size(), scroll + visibleRows());
        for (int i = scroll; i < end; i++) {
            // Row positions repeat the render geometry, so a hit here lands on the X drawn for
            // list entry i.
            int y = listY() + (i - scroll) * (ROW_H + 3);
            if (event.button() == 0 && event.x() >= delX && event.x() <= delX + DEL_W && event.y() >= y && event.y() <= y + ROW_H) {
                // Returns right after removing, because the indices past i have shifted. The
                // scroll is then pulled back so the page stays full: with 10 users, 4 rows and
                // scroll 6, removing one gives 9 - 4 = 5.
                list.remove(i);
                ConfigManager.save();
                scroll = Math.max(0, Math.min(scroll, list.size() - visibleRows()));
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hScroll, double vScroll) {
        int max = Math.max(0, users().size() - visibleRows());
        // Wheel up moves one row toward the start of the list, which is the top of the page.
        scroll = Math.max(0, Math.min(max, scroll + (vScroll > 0 ? -1 : 1)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter adds a user only while the user field has focus; otherwise it gets the default
        // handling.
        if (event.key() == GLFW.GLFW_KEY_ENTER && userField.isFocused()) { addUser(); return true; }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        SpecialGroup g = badge();
        if (g != null) {
            // A blank label keeps the old one (the loader would put "Badge1"/"Badge2" back anyway).
            if (!labelField.getValue().isBlank()) g.label = labelField.getValue().trim();
            // The icon URL is stored trimmed, even when it is blank.
            g.iconUrl = iconField.getValue().trim();
        }
        ConfigManager.save();
        minecraft.gui.setScreen(parent);
    }
}
