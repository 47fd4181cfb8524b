// Stand-in for the host (Minecraft), not the real thing: frame timing passed to HUD elements.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
