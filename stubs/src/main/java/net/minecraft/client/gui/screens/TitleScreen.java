// Stand-in for the host (Minecraft), not the real thing: the title screen, a name and two buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Menú principal")); }

    @Override
    protected void init() {
        // Pressing either button does nothing here, while the host's buttons open the world list
        // or quit the game.
        addRenderableWidget(Button.builder(Component.literal("Un jugador"), b -> {})
                .bounds(width / 2 - 100, height / 4 + 48, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Salir del juego"), b -> {})
                .bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(font, Component.literal("MINECRAFT"), width / 2, 30, 0xFFFFFFFF);
        ctx.text(font, "Minecraft (stand-in)", 2, height - 10, 0xFFFFFFFF, true);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }
}
