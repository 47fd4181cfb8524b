// Stand-in for the host (Minecraft), not the real thing: the open screen and the chat. The GUI is
// 480 x 270 (scaled); with no screen and no world the title screen shows.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 270;

    private final ChatComponent chat = new ChatComponent();
    private Screen screen;

    public Screen screen() { return screen; }

    public ChatComponent getChat() { return chat; }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        if (next == null && Minecraft.getInstance().player == null) next = new TitleScreen();
        screen = next;
        if (next != null) next.init(WIDTH, HEIGHT);
    }
}
