/*
 * Edits the overlay text filter held by ChatOverlayRenderer. init fills the field from the current
 * filter. Apply, Clear and Enter all end in apply, which stores the field's text and returns to
 * the parent. Back returns without storing anything.
 */
package com.telsanix.screen;

import com.telsanix.render.ChatOverlayRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Text filter for the overlay: only messages whose text or author contains it show. Empty clears. */
public class FilterInputScreen extends AbstractNexusScreen {

    private final Screen parent;
    private EditBox field;

    public FilterInputScreen(Screen parent) {
        super(Component.literal("Filtrar overlay"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int y = height / 2 - 20;
        field = addRenderableWidget(new EditBox(font, cx - 100, y, 200, 18, Component.literal("filtro")));
        field.setMaxLength(64);
        field.setHint(Component.literal("Texto o usuario..."));
        // Pre-filled so that reopening the screen shows the filter already in force and lets you
        // edit it.
        field.setValue(ChatOverlayRenderer.getTextFilter());
        setFocused(field);
        // The three 64-pixel buttons sit at cx - 100, cx - 32 and cx + 36. That leaves 4-pixel
        // gaps and spans the same 200 pixels as the field.
        standardButton(Component.literal("§aAplicar"), cx - 100, y + 26, 64, btn -> apply());
        // Clear empties the field before applying, so the stored filter becomes the empty string
        // and the screen closes.
        standardButton(Component.literal("Limpiar"), cx - 32, y + 26, 64, btn -> {
            field.setValue("");
            apply();
        });
        backButton(parent, cx + 36, y + 26, 64);
    }

    private void apply() {
        ChatOverlayRenderer.setTextFilter(field.getValue());
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only the main Enter key applies; keypad Enter gets the default handling.
        if (event.key() == GLFW.GLFW_KEY_ENTER) {
            apply();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawTitle(ctx, height / 2 - 50);
        drawHint(ctx, "Vacío = sin filtro. Enter aplica.", width / 2 - 100, height / 2 + 52);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }
}
