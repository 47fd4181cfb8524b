// Stand-in for the host (Minecraft), not the real thing: the clipboard is a field.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text; }
}
