// Stand-in for the host (Minecraft), not the real thing: one input event.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
