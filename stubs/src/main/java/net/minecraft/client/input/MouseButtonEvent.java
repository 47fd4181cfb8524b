// Stand-in for the host (Minecraft), not the real thing: one input event.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
