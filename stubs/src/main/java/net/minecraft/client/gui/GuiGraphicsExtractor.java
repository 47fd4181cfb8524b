// Stand-in for the host (Minecraft), not the real thing: records what is drawn, one text line each,
// at the coordinates the pose (translate / scale) maps it to.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final StringBuilder out;
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(StringBuilder out, int width, int height) {
        this.out = out;
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    public Matrix3x2fStack pose() { return pose; }

    private Vector2f at(float x, float y) {
        Vector2f v = pose.transformPosition(x, y, new Vector2f());
        return v.set(Math.round(v.x), Math.round(v.y));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector2f a = at(x1, y1), b = at(x2, y2);
        out.append(String.format("fill %d %d %d %d #%08X%n", (int) a.x, (int) a.y, (int) b.x, (int) b.y, color));
    }

    /**
     * The font and shadow arguments are ignored here, while the host draws the text in that font
     * and adds a shadow when shadow is true.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) return; // as the host: text whose colour has no alpha is not drawn
        Vector2f a = at(x, y);
        out.append(String.format("text %d %d %s #%08X%n", (int) a.x, (int) a.y, quote(text), color));
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        text(font, s, x - font.width(s) / 2, y, color, true);
    }

    public void blit(Identifier texture, int x, int y, int width, int height) {
        Vector2f a = at(x, y), b = at(x + width, y + height);
        out.append(String.format("image %s %d %d %d %d%n", texture, (int) a.x, (int) a.y, (int) (b.x - a.x), (int) (b.y - a.y)));
    }

    public static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
