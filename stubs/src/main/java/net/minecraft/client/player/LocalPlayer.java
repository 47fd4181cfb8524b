// Stand-in for the host (Minecraft), not the real thing: the player, known only by name.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final String name;

    public LocalPlayer(String name) { this.name = name; }

    public Component getName() { return Component.literal(name); }
}
