// Stand-in for the host (Minecraft), not the real thing: something a screen draws.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta);
}
