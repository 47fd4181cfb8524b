package com.telsanix.mixin;

import com.telsanix.screen.MainConfigScreen;
import com.telsanix.util.ModInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Añade a la pantalla de título un botón en la esquina inferior derecha que abre
 * la configuración del mod, con la versión en el tooltip y un logo "N" dibujado encima.
 * El logo se dibuja en TAIL de extractRenderState para que quede encima de todo.
 */
@Mixin(TitleScreen.class)
public abstract class TitleScreenVersionMixin {

    private static final int BTN_SIZE   = 22;
    private static final int ACCENT     = 0xFF9955FF; // TelsaNix purple

    @Unique private int telsanix$btnX;
    @Unique private int telsanix$btnY;

    @Inject(method = "init()V", at = @At("TAIL"))
    private void telsanix$addConfigButton(CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        // Botón 22×22 en la esquina inferior derecha.
        telsanix$btnX = self.width - BTN_SIZE - 4;
        // The button sits 4 px from the right edge and 22 px above the bottom edge. With a width
        // of 480, x is 480 - 22 - 4 = 454.
        telsanix$btnY = self.height - BTN_SIZE - 22;

        ((ScreenAccessor) this).invokeAddRenderableWidget(
                Button.builder(
                        Component.literal(""),
                        btn -> Minecraft.getInstance().gui.setScreen(new MainConfigScreen(null))
                )
                .tooltip(Tooltip.create(Component.literal(
                        "§5TelsaNix §7" + ModInfo.version() + "\n§7Abrir configuración del mod"
                )))
                .bounds(telsanix$btnX, telsanix$btnY, BTN_SIZE, BTN_SIZE)
                .build()
        );
    }

    /**
     * This runs at TAIL, so the logo is drawn over the already rendered button, which is why its
     * label is empty.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V", at = @At("TAIL"))
    private void telsanix$drawLogo(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        Font font = Minecraft.getInstance().font;
        if (font == null) return;

        // Fondo púrpura del botón (inset de 3px en cada lado).
        int inset = 3;
        int ix1 = telsanix$btnX + inset;
        int iy1 = telsanix$btnY + inset;
        int ix2 = telsanix$btnX + BTN_SIZE - inset;
        int iy2 = telsanix$btnY + BTN_SIZE - inset;
        // With a 3 px inset, a 22 px button gets a 16×16 purple square.
        ctx.fill(ix1, iy1, ix2, iy2, ACCENT);

        // Borde claro en los lados superior e izquierdo.
        int light = 0xFFBB88FF;
        ctx.fill(ix1, iy1, ix2, iy1 + 1, light);
        ctx.fill(ix1, iy1, ix1 + 1, iy2, light);

        // Letra "N" centrada en el botón interior.
        String ltr = "N";
        int inner = BTN_SIZE - inset * 2;
        int lw = font.width(ltr);
        int textX = telsanix$btnX + inset + (inner - lw) / 2;
        // Assumes 8 px glyph height. With an inner size of 16, the letter starts 4 px below the
        // inset.
        int textY = telsanix$btnY + inset + (inner - 8) / 2;
        ctx.text(font, Component.literal("§f" + ltr), textX, textY, 0xFFFFFFFF);
    }
}
