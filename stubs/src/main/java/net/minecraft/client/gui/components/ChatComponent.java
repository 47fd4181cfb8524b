// Stand-in for the host (Minecraft), not the real thing: in-game chat lines are printed as "[chat] <text>".
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import standin.host.Console;

public class ChatComponent {
    public void addMessage(Component message) { Console.emit("[chat] " + message.getString()); }
}
