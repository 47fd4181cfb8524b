/*
 * Settings screen for forwarding Streamlabs and StreamElements alerts. Each service has a token
 * field, an ON/OFF toggle and a "Conectar" button, plus a shared save-and-return button. Every
 * button first copies both fields into the shared config through applyFields, then saves, then
 * connects, disconnects or leaves. Each frame, extractRenderState redraws the section headers and
 * each client's live connection status before the inherited render draws the widgets. Both methods
 * compute the same y origin, so their offsets have to change together.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.StreamElementsConfig;
import com.telsanix.config.StreamlabsConfig;
import com.telsanix.platform.alerts.StreamElementsClient;
import com.telsanix.platform.alerts.StreamlabsClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Pantalla de configuración del Puente de Alertas.
 * Permite conectar Streamlabs y StreamElements para reenviar alertas al chat de Minecraft.
 */
public class AlertsBridgeScreen extends AbstractNexusScreen {

    private final Screen parent;

    /**
     * Assigned only in init; applyFields reads both, so it must not be called before init has
     * built them.
     */
    private EditBox slTokenField;
    private EditBox seJwtField;

    public AlertsBridgeScreen(Screen parent) {
        super(Component.translatable("telsanix.screen.alerts.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // Vertical anchor for the whole layout, repeated in extractRenderState. With height 240, y
        // = 10, the token field sits at 32 and the button row at 58.
        int y  = height / 2 - 110;
        int w  = 260;
        int fh = 20;

        // ── Streamlabs ────────────────────────────────────────────────────

        slTokenField = addRenderableWidget(new EditBox(font, cx - w / 2, y + 22, w, fh,
                Component.literal("Streamlabs Token")));
        slTokenField.setMaxLength(256);
        slTokenField.setValue(ConfigManager.get().streamlabs.token);

        StreamlabsConfig sl = ConfigManager.get().streamlabs;
        addRenderableWidget(Button.builder(
                Component.literal(sl.enabled ? "§aStreamlabs ON" : "Streamlabs OFF"),
                btn -> {
                    StreamlabsConfig c = ConfigManager.get().streamlabs;
                    // The toggle flips the stored flag directly, and the label is rebuilt from the
                    // new value so the button never drifts from the config.
                    c.enabled = !c.enabled;
                    btn.setMessage(Component.literal(c.enabled ? "§aStreamlabs ON" : "Streamlabs OFF"));
                    // Typed tokens are written into the config before it is saved and the client
                    // is connected, so an unsaved edit is not lost when toggling.
                    applyFields();
                    ConfigManager.save();
                    if (c.enabled) StreamlabsClient.INSTANCE.connect();
                    else           StreamlabsClient.INSTANCE.disconnect();
                }
        ).bounds(cx - w / 2, y + 48, w / 2 - 5, fh).build());

        addRenderableWidget(Button.builder(
                Component.literal("Conectar"),
                btn -> { applyFields(); ConfigManager.save(); StreamlabsClient.INSTANCE.connect(); btn.setMessage(Component.literal("Conectando...")); }
        ).bounds(cx + 5, y + 48, w / 2 - 5, fh).build());

        // ── StreamElements ────────────────────────────────────────────────

        int y2 = y + 90;
        seJwtField = addRenderableWidget(new EditBox(font, cx - w / 2, y2 + 22, w, fh,
                Component.literal("StreamElements JWT")));
        seJwtField.setMaxLength(1024);
        seJwtField.setValue(ConfigManager.get().streamElements.jwtToken);

        StreamElementsConfig se = ConfigManager.get().streamElements;
        addRenderableWidget(Button.builder(
                Component.literal(se.enabled ? "§aStreamElements ON" : "StreamElements OFF"),
                btn -> {
                    StreamElementsConfig c = ConfigManager.get().streamElements;
                    c.enabled = !c.enabled;
                    btn.setMessage(Component.literal(c.enabled ? "§aStreamElements ON" : "StreamElements OFF"));
                    applyFields();
                    ConfigManager.save();
                    if (c.enabled) StreamElementsClient.INSTANCE.connect();
                    else           StreamElementsClient.INSTANCE.disconnect();
                }
        ).bounds(cx - w / 2, y2 + 48, w / 2 - 5, fh).build());

        addRenderableWidget(Button.builder(
                Component.literal("Conectar"),
                btn -> { applyFields(); ConfigManager.save(); StreamElementsClient.INSTANCE.connect(); btn.setMessage(Component.literal("Conectando...")); }
        ).bounds(cx + 5, y2 + 48, w / 2 - 5, fh).build());

        addRenderableWidget(Button.builder(
                Component.translatable("telsanix.screen.config.btn.save_return"),
                btn -> { applyFields(); ConfigManager.save(); minecraft.gui.setScreen(parent); }
        ).bounds(cx - w / 2, y2 + 84, w, fh).build());
    }

    private void applyFields() {
        // Trimming drops stray whitespace from pasted tokens. An empty field overwrites the stored
        // token with an empty string.
        ConfigManager.get().streamlabs.token    = slTokenField.getValue().trim();
        ConfigManager.get().streamElements.jwtToken = seJwtField.getValue().trim();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int cx = width / 2;
        int y  = height / 2 - 110;
        drawTitle(ctx, y - 15);

        // Encabezado Streamlabs
        drawSectionHeader(ctx, "Streamlabs", cx - 130, y + 5);
        // Polled every frame, so the status follows connects and drops without rebuilding the
        // screen.
        String slStatus = StreamlabsClient.INSTANCE.isConnected() ? "§aConectado" : "§7Desconectado";
        // The buttons span cx - 130 to cx + 130, so cx + 138 puts the status 8 px right of the
        // row, and y + 52 lines it up with the buttons at y + 48.
        ctx.text(font, Component.literal(slStatus), cx + 138, y + 52, 0xFFFFFFFF);

        // Encabezado StreamElements
        int y2 = y + 90;
        drawSectionHeader(ctx, "StreamElements", cx - 130, y2 + 5);
        String seStatus = StreamElementsClient.INSTANCE.isConnected() ? "§aConectado" : "§7Desconectado";
        ctx.text(font, Component.literal(seStatus), cx + 138, y2 + 52, 0xFFFFFFFF);

        drawHint(ctx, "Solo se reenvían donaciones/tips (subs y bits ya llegan por el chat nativo).", cx - 130, y2 + 108);

        // Called after the text is drawn so the inherited label sync and widget rendering still
        // run every frame.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }
}
