// Stand-in for the host (Minecraft), not the real thing: records what is drawn, one text line each.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private final StringBuilder out;
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(StringBuilder out, int width, int height) {
        this.out = out;
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        out.append(String.format("fill %d %d %d %d #%08X%n", x1, y1, x2, y2, color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        out.append(String.format("text %d %d %s #%08X%n", x, y, quote(text), color));
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        text(font, s, x - font.width(s) / 2, y, color, true);
    }

    public void blit(Identifier texture, int x, int y, int width, int height) {
        out.append(String.format("image %s %d %d %d %d%n", texture, x, y, width, height));
    }

    public static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
