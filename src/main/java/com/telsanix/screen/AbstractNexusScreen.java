package com.telsanix.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base para todas las pantallas de TelsaNix.
 *
 * Provee:
 *   - Escala de botones consistente (BTN_H constante)
 *   - syncLabel() para botones ON/OFF que se actualizan sin destruir y reabrir la pantalla
 */
public abstract class AbstractNexusScreen extends Screen {

    /**
     * All standardButton and backButton widgets use this height.
     */
    protected static final int BTN_H        = 20;  // altura estándar de botón
    protected static final int ROW_GAP      = 6;   // espacio vertical entre filas de botones
    protected static final int SECTION_GAP  = 14;  // espacio entre secciones

    /**
     * One entry per syncLabel call. Every entry is reapplied on every frame.
     */
    private final List<LabelSync> labelSyncs = new ArrayList<>();

    protected AbstractNexusScreen(Component title) {
        super(title);
    }

    // ── Label sync (botones ON/OFF) ────────────────────────────────────────────

    /**
     * Registra un botón cuya etiqueta cambia según un Supplier.
     * La etiqueta se actualiza en cada frame sin recrear el widget.
     *
     * Uso típico:
     *   syncLabel(btn, () -> Component.literal(cfg.enabled ? "§aON" : "OFF"));
     */
    protected void syncLabel(Button btn, Supplier<Component> labelFn) {
        // labelFn runs once per frame for as long as the screen is open, so it should be cheap.
        labelSyncs.add(new LabelSync(btn, labelFn));
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Labels are set before super draws the widgets, so a changed value shows in the same
        // frame.
        for (LabelSync s : labelSyncs) {
            s.apply();
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    // ── Helpers protegidos ────────────────────────────────────────────────────

    /** Dibuja el título centrado en color blanco. */
    protected void drawTitle(GuiGraphicsExtractor ctx, int y) {
        // Colors are ARGB with full alpha.
        ctx.centeredText(font, title, width / 2, y, 0xFFFFFFFF);
    }

    /** Dibuja un encabezado de sección en gris claro. */
    protected void drawSectionHeader(GuiGraphicsExtractor ctx, String label, int x, int y) {
        // §7 is gray and §l is bold, so the formatting codes override the plain color argument.
        ctx.text(font, Component.literal("§7§l" + label), x, y, 0xFFAAAAAA);
    }

    /** Dibuja texto de ayuda / hint en gris oscuro. */
    protected void drawHint(GuiGraphicsExtractor ctx, String text, int x, int y) {
        // §8 is dark gray.
        ctx.text(font, Component.literal("§8" + text), x, y, 0xFF888888);
    }

    /**
     * Registra un botón estándar con altura BTN_H.
     * Azúcar sintáctico para addRenderableWidget + builder.
     */
    protected Button standardButton(Component msg, int x, int y, int w, Button.OnPress onPress) {
        return addRenderableWidget(
                Button.builder(msg, onPress).bounds(x, y, w, BTN_H).build()
        );
    }

    protected Button standardButton(Component msg, int x, int y, int w, String tooltip, Button.OnPress onPress) {
        return addRenderableWidget(
                Button.builder(msg, onPress)
                        .tooltip(Tooltip.create(Component.literal(tooltip)))
                        .bounds(x, y, w, BTN_H)
                        .build()
        );
    }

    /** Botón "< Volver" que regresa a la pantalla padre. */
    protected Button backButton(Screen parent, int x, int y, int w) {
        // Returns to the exact parent instance passed in, not a new screen.
        return standardButton(
                Component.literal("< Volver"),
                x, y, w,
                btn -> minecraft.gui.setScreen(parent)
        );
    }

    // ── Implementación interna ────────────────────────────────────────────────

    private record LabelSync(Button btn, Supplier<Component> labelFn) {
        void apply() {
            // A null button is skipped, but labelFn must not be null.
            if (btn != null) {
                btn.setMessage(labelFn.get());
            }
        }
    }
}
