// Stand-in for the host (Minecraft), not the real thing: what hovering a chat text shows.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
