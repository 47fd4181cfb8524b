package com.telsanix.screen;

import com.telsanix.report.BugReportSender;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Reportar un bug: el texto escrito va, con el mod.log, al webhook de reportes (BugReportSender). */
public class ReportBugScreen extends AbstractNexusScreen {

    private final Screen parent;
    private EditBox field;

    public ReportBugScreen(Screen parent) {
        super(Component.literal("Reportar un bug"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int y = height / 2 - 20;
        field = addRenderableWidget(new EditBox(font, cx - 130, y, 260, 18, Component.literal("reporte")));
        // Above the sender's 1.500 chars, so a longer text reaches it and is truncated there.
        field.setMaxLength(2000);
        field.setHint(Component.literal("¿Qué pasó? ¿Cómo se reproduce?"));
        setFocused(field);
        standardButton(Component.literal("§aEnviar"), cx - 130, y + 26, 127, btn -> BugReportSender.report(field.getValue()));
        backButton(parent, cx + 3, y + 26, 127);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        drawTitle(ctx, height / 2 - 50);
        drawHint(ctx, "Se envía con el mod.log. Un reporte por minuto.", width / 2 - 130, height / 2 + 32);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }
}
