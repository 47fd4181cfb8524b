// Stand-in for the host (Minecraft), not the real thing: a fixed-width font, 6 px a character,
// § codes take no width.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') i++;
            else if (!Character.isLowSurrogate(c)) n++;
        }
        return n * 6;
    }

    public int width(Component text) { return width(text.getString()); }

    /** The longest start of text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = text.length();
        while (end > 0 && width(text.substring(0, end)) > maxWidth) end--;
        return text.substring(0, end);
    }
}
