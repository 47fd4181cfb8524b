/*
 * Builds the Twitch settings panel: a channel field, an optional token, a client ID, a
 * comma-separated list of extra channels, and buttons to connect, run OAuth, check the token and
 * switch Twitch on or off. Every action first copies the field values into the shared Twitch
 * config through saveFields, and then asks PlatformManager to reconnect Twitch. OAuth and token
 * checks run off the render thread, and their results are posted back through
 * ThreadUtil.onRenderThread before any widget or status line is touched. Closing the screen by any
 * route saves the fields again through removed().
 */
package com.telsanix.screen;

import com.telsanix.TelsaNixConstants;
import com.telsanix.config.ConfigManager;
import com.telsanix.model.Platform;
import com.telsanix.platform.PlatformManager;
import com.telsanix.platform.twitch.TwitchAuthProvider;
import com.telsanix.platform.twitch.TwitchDeviceCodeFlow;
import com.telsanix.screen.widget.TokenInputWidget;
import com.telsanix.util.ThreadUtil;
import com.telsanix.web.TelsaNixWebServer;
import com.telsanix.web.WebUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Configuração unificada do Twitch:
 *   - Canal de leitura (lê o chat de qualquer canal público, sem auth)
 *   - Token opcional (necessário apenas para enviar mensagens)
 *   - Botão OAuth para obter o token automaticamente
 *   - Toggle on/off (persiste no config)
 */
public class TwitchAuthScreen extends AbstractPlatformAuthScreen {

    /**
     * The channel, token and client ID widgets are created in init(); saveFields reads all three
     * without a null check, so it must not run before init.
     */
    private TokenInputWidget channelField;
    private TokenInputWidget tokenField;
    private TokenInputWidget clientIdField;
    private EditBox extraChannelsField;
    private Button toggleBtn;
    private Button oauthBtn;
    private Button eyeBtn;
    /**
     * Set while a token check is in flight, so that repeated presses of the validate button start
     * only one check.
     */
    private boolean connecting = false;

    public TwitchAuthScreen(Screen parent) {
        super(Component.translatable("telsanix.screen.twitch.title"), parent, 320, 300, 0xFF9147FF);
    }

    @Override
    protected void init() {
        // Widget y positions are offsets from the panel top; each field sits 12 px below its
        // label, which extractRenderState draws at pt + 40 and pt + 78.
        int pt = panelTop();
        int fx = fieldX();
        int fw = fieldW();

        // Campo canal (campo principal)
        channelField = new TokenInputWidget(fx, pt + 52, fw, 20, Component.literal("Canal"));
        channelField.setMasked(false);
        channelField.setMaxLength(50);
        channelField.setValue(ConfigManager.get().twitch.channelName);
        channelField.setHint(Component.literal("nombre_del_canal"));
        // The responder recolours the channel and token fields on every edit. It is attached after
        // setValue, and init calls updateValidation once at the end to colour the loaded values.
        channelField.setResponder(s -> updateValidation());
        addRenderableWidget(channelField);

        // Campo token (opcional)
        tokenField = new TokenInputWidget(fx, pt + 90, fw - 22, 20, Component.literal("Token"));
        tokenField.setValue(ConfigManager.get().twitch.oauthToken);
        tokenField.setHint(Component.literal("oauth:... (opcional)"));
        tokenField.setResponder(s -> updateValidation());
        addRenderableWidget(tokenField);

        eyeBtn = Button
            .builder(Component.literal("●"), btn -> {
                // The button label follows the mask state: a filled dot while masked and a hollow
                // dot while visible.
                tokenField.toggleMask();
                btn.setMessage(Component.literal(tokenField.isMasked() ? "●" : "○"));
            })
            .tooltip(Tooltip.create(Component.translatable("telsanix.tooltip.toggle_visibility")))
            .bounds(fx + fw - 20, pt + 90, 20, 20).build();
        addRenderableWidget(eyeBtn);

        // Campo Client ID
        clientIdField = new TokenInputWidget(fx, pt + 128, fw, 20, Component.literal("Client ID"));
        clientIdField.setMasked(false);
        clientIdField.setMaxLength(100);
        clientIdField.setValue(ConfigManager.get().twitch.twitchClientId);
        clientIdField.setHint(Component.literal("Client ID (para OAuth)"));
        addRenderableWidget(clientIdField);

        int btnY = pt + 158;
        // Three buttons share the row with two 4 px gaps between them; for example, fw = 280 gives
        // thirdW = 90, so the buttons start at fx, fx + 94 and fx + 188, and the last one ends at
        // fx + 278.
        int thirdW = (fw - 8) / 3;

        addRenderableWidget(Button
            .builder(Component.literal("§aConectar"), btn -> connectChannel())
            .tooltip(Tooltip.create(Component.translatable("telsanix.tooltip.twitch.connect")))
            .bounds(fx, btnY, thirdW, 20).build());

        // Botão OAuth
        oauthBtn = Button
            .builder(Component.literal("§bOAuth"), btn -> startOAuth())
            .tooltip(Tooltip.create(Component.translatable("telsanix.tooltip.twitch.oauth")))
                .bounds(fx + thirdW + 4, btnY, thirdW, 20).build();
        addRenderableWidget(oauthBtn);

        // Validar
        addRenderableWidget(Button
            .builder(Component.literal("Validar token"), btn -> validateToken())
            .tooltip(Tooltip.create(Component.translatable("telsanix.tooltip.twitch.validate")))
                .bounds(fx + (thirdW + 4) * 2, btnY, thirdW, 20).build());

        boolean enabled = ConfigManager.get().twitch.enabled;
        toggleBtn = Button
            .builder(Component.literal(enabled ? "§aTwitch ON" : "§cTwitch OFF"),
                btn -> toggleEnabled())
            .bounds(fx, btnY + 26, (fw - 4) / 2, 20).build();
        addRenderableWidget(toggleBtn);

        addRenderableWidget(Button
            .builder(Component.literal("< Volver"), btn -> minecraft.gui.setScreen(parent))
            .bounds(fx + (fw - 4) / 2 + 4, btnY + 26, (fw - 4) / 2, 20).build());

        // ── Guía paso a paso ──────────────────────────────────────────────
        addRenderableWidget(Button
            .builder(Component.literal("§7❓ §fCómo conseguir token"),
                btn -> WebUtil.openInBrowser(TelsaNixWebServer.BASE_URL + "/connect/twitch"))
            .tooltip(Tooltip.create(Component.literal("Abre el panel web con instrucciones paso a paso")))
            .bounds(fx, btnY + 52, fw, 20).build());

        // ── Canales adicionales (multi-canal) ─────────────────────────────
        extraChannelsField = new EditBox(font, fx, btnY + 90, fw, 20, Component.literal("Canales extra"));
        extraChannelsField.setMaxLength(256);
        List<String> extraNames = ConfigManager.get().twitch.extraChannelNames;
        // A null list loads as an empty field; otherwise the names are joined with ", ", which is
        // the same separator that saveFields splits on.
        extraChannelsField.setValue(extraNames == null ? "" : String.join(", ", extraNames));
        extraChannelsField.setHint(Component.literal("canal2, canal3 (opcional, multi-canal)"));
        addRenderableWidget(extraChannelsField);

        // Modo streamer: ocultar campos
        if (ConfigManager.get().streamerMode) {
            channelField.setForceHidden(true);
            tokenField.setForceHidden(true);
            clientIdField.setForceHidden(true);
            eyeBtn.active = false;
        }
        updateValidation();
    }

    private void updateValidation() {
        // Returns early until both fields exist.
        if (channelField == null || tokenField == null) return;
        String channel = channelField.getValue().trim();
        // The channel shows red when empty and green otherwise.
        channelField.setTextColor(channel.isEmpty() ? 0xFFFF5555 : 0xFF55FF55);
        String token = tokenField.getValue().trim();
        // The token shows white when empty (anonymous read-only mode), green when it starts with
        // "oauth:", and orange for any other text.
        if (token.isEmpty()) tokenField.setTextColor(0xFFFFFFFF);
        else if (token.startsWith("oauth:")) tokenField.setTextColor(0xFF55FF55);
        else tokenField.setTextColor(0xFFFFAA00);
    }

    private void connectChannel() {
        // Saving first means the reconnect and the config write below use what is currently typed,
        // even if the channel check then fails.
        saveFields();
        String channel = channelField.getValue().trim();
        if (channel.isBlank()) { setStatusError("Escribe el nombre del canal primero"); return; }

        ConfigManager.get().twitch.enabled = true;
        ConfigManager.save();
        toggleBtn.setMessage(Component.literal("§aTwitch ON"));

        // The reconnect result is not checked; the OK status replaces the warning as soon as the
        // call returns.
        setStatusWarn("Conectando a #" + channel + "...");
        PlatformManager.INSTANCE.reconnect(Platform.TWITCH);
        setStatusOk("✓ Conectando a #" + channel);
    }

    private void toggleEnabled() {
        saveFields();
        // Flips the stored flag rather than reading the button label, so the label is rebuilt from
        // the new value.
        boolean now = !ConfigManager.get().twitch.enabled;
        ConfigManager.get().twitch.enabled = now;
        ConfigManager.save();
        toggleBtn.setMessage(Component.literal(now ? "§aTwitch ON" : "§cTwitch OFF"));
        // Both branches reconnect Twitch after the flag is saved; only the status text differs.
        if (now) {
            PlatformManager.INSTANCE.reconnect(Platform.TWITCH);
            setStatusWarn("Reconectando...");
        } else {
            PlatformManager.INSTANCE.reconnect(Platform.TWITCH);
            setStatus("Twitch desactivado", 0xFF888888);
        }
    }

    private void startOAuth() {
        // The button shows "Cancelar" while a flow is active, so a second press reaches this
        // branch and stops the flow instead of starting another.
        if (TwitchDeviceCodeFlow.isActive()) {
            // Segunda pulsación cancela el flujo
            TwitchDeviceCodeFlow.cancel();
            if (oauthBtn != null) oauthBtn.setMessage(Component.literal("§bOAuth"));
            setStatus("Cancelado", 0xFF888888);
            return;
        }
        saveFields();
        String clientId = clientIdField.getValue().trim();
        // A blank client ID field falls back to the built-in ID from TelsaNixConstants.
        if (clientId.isBlank()) clientId = TelsaNixConstants.twitchCid();

        setStatusWarn("Solicitando código a Twitch...");
        if (oauthBtn != null) oauthBtn.setMessage(Component.literal("§cCancelar"));

        TwitchDeviceCodeFlow.start(clientId,
            // onCode — muestra el código y abre la URL de verificación
            (userCode, uri) -> ThreadUtil.onRenderThread(() -> {
                setStatusWarn("Código: " + userCode + "  →  twitch.tv/activate");
                WebUtil.openInBrowser(uri);
            }),
            // onToken
            token -> ThreadUtil.onRenderThread(() -> {
                if (oauthBtn != null) oauthBtn.setMessage(Component.literal("§bOAuth"));
                setStatusOk("✓ Autenticado. Reconectando...");
                // The token field is read back from the config only after onTokenReceived has
                // handled the token.
                TwitchDeviceCodeFlow.onTokenReceived(token);
                tokenField.setValue(ConfigManager.get().twitch.oauthToken); // else closing the screen saves the old field over it
            }),
            // onError
            err -> ThreadUtil.onRenderThread(() -> {
                if (oauthBtn != null) oauthBtn.setMessage(Component.literal("§bOAuth"));
                setStatusError("Error: " + err);
            })
        );
    }

    private void validateToken() {
        // A second press while a check is running returns here. The flag is cleared on the
        // blank-token path and in the render-thread callback once the check finishes.
        if (connecting) return;
        connecting = true;
        saveFields();
        // The token and channel are captured before the pool task runs, so later edits do not
        // change what is checked or which channel the status names.
        String token = tokenField.getValue().trim();
        String channel = channelField.getValue().trim();
        if (token.isBlank()) { connecting = false; setStatusError("Introduce un token primero"); return; }
        setStatusWarn("Validando token...");
        ThreadUtil.IO_POOL.submit(() -> {
            boolean valid = TwitchAuthProvider.validateToken(token);
            ThreadUtil.onRenderThread(() -> {
                connecting = false;
                // A valid token also switches Twitch on and reconnects, like connectChannel; an
                // invalid one changes only the status.
                if (valid) {
                    setStatusOk("✓ Token valido — conectando a #" + channel);
                    ConfigManager.get().twitch.enabled = true;
                    ConfigManager.save();
                    toggleBtn.setMessage(Component.literal("§aTwitch ON"));
                    PlatformManager.INSTANCE.reconnect(Platform.TWITCH);
                } else {
                    setStatusError("✗ Token invalido o expirado");
                }
            });
        });
    }

    private void saveFields() {
        ConfigManager.get().twitch.channelName = channelField.getValue().trim();
        ConfigManager.get().twitch.oauthToken = tokenField.getValue().trim();
        ConfigManager.get().twitch.twitchClientId = clientIdField.getValue().trim();
        if (extraChannelsField != null) {
            String raw = extraChannelsField.getValue();
            // Splits on commas, trims each entry and drops empty ones; for example, "a, ,b "
            // becomes [a, b], and a blank field stores an empty list rather than null.
            ConfigManager.get().twitch.extraChannelNames = (raw == null || raw.isBlank())
                ? new ArrayList<>()
                : Arrays.stream(raw.split(","))
                        .map(String::trim).filter(s -> !s.isEmpty())
                        .collect(Collectors.toList());
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int cx = width / 2;
        int pt = panelTop();
        int fx = fieldX();

        context.centeredText(font, Component.literal("§5■ §dTwitch Chat"), cx, pt + 8, 0xFFFFFFFF);
        context.centeredText(font, Component.literal("§7Sin token = modo anonimo (solo lectura)"), cx, pt + 20, 0xFF888888);

        context.text(font, Component.literal("§7Canal:"), fx, pt + 40, 0xFFFFFFFF);
        context.text(font, Component.literal("§7Token:"), fx, pt + 78, 0xFFFFFFFF);
        // This label sits at pt + 238, 10 px above the extra-channels field at btnY + 90 = pt +
        // 248.
        context.text(font, Component.literal("§7Canales extra (multi-canal):"), fx, pt + 238, 0xFF888888);

        drawStatusLine(context);
        // The labels and the status line are emitted before the superclass render state, which is
        // called last.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public void removed() {
        // Guarda todos los campos al cerrar la pantalla
        saveFields();
        // saveFields only updates the config object in memory; this save call writes it out, so
        // edits made without pressing any button are kept.
        ConfigManager.save();
    }
}
