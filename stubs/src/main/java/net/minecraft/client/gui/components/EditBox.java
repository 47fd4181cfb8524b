// Stand-in for the host (Minecraft), not the real thing: a one-line text field with a cursor.
// It draws its text (or its hint when empty) in its text colour; displayText lets a subclass mask it.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        String v = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = v.length();
        changed(v);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setVisible(boolean visible) { this.visible = visible; }

    private void changed(String v) {
        if (v.equals(value)) return;
        value = v;
        if (responder != null) responder.accept(v);
    }

    private boolean editable() { return visible && active && isFocused(); }

    @Override
    public boolean charTyped(CharacterEvent event) {
        int c = event.codepoint();
        if (!editable() || c < 32 || c == 127 || c == '§') return false;
        String s = Character.toString(c);
        if (value.length() + s.length() > maxLength) return true;
        String v = value.substring(0, cursor) + s + value.substring(cursor);
        cursor += s.length();
        changed(v);
        return true;
    }

    /**
     * Modifiers are ignored and nothing can be selected here, while the host's box also handles
     * Ctrl+A, C, V and X, and deletes a whole word with Ctrl+Backspace.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!editable()) return false;
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) { cursor--; changed(value.substring(0, cursor) + value.substring(cursor + 1)); }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) changed(value.substring(0, cursor) + value.substring(cursor + 1));
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    /**
     * A click here leaves the cursor where it was, while the host's box moves the cursor to the
     * clicked character.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return visible && isMouseOver(event.x(), event.y());
    }

    /** What is drawn for the value (a subclass may mask it); the value itself is unchanged. */
    protected String displayText(String value) { return value; }

    /**
     * The whole value is drawn unclipped and without a cursor, while the host's box scrolls the
     * text to fit its width and draws a blinking cursor.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        int ty = getY() + (height - 8) / 2;
        if (!value.isEmpty()) ctx.text(font, displayText(value), getX() + 4, ty, textColor, true);
        else if (hint != null && !isFocused()) ctx.text(font, hint.getString(), getX() + 4, ty, 0xFF707070, true);
    }
}
