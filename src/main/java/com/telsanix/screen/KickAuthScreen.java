/*
 * A Kick setup panel that edits ConfigManager's kick section. saveFields copies the channel and
 * manual chatroom fields into the config before every action and again in removed, which also
 * writes it to disk. Resolve runs KickAuthProvider.resolveChatroom on the IO pool and posts the
 * result back to the render thread. Connect forces the platform on and the toggle flips it; both
 * save and ask PlatformManager to reconnect Kick. The setStatus calls give the only feedback.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.KickPlatformConfig;
import com.telsanix.model.Platform;
import com.telsanix.platform.PlatformManager;
import com.telsanix.platform.kick.KickAuthProvider;
import com.telsanix.screen.widget.TokenInputWidget;
import com.telsanix.util.ThreadUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Kick: channel, optional manual chatroom id (when Cloudflare blocks the lookup), a button that
 * resolves the channel's chatroom id, ON/OFF, Conectar and back.
 */
public class KickAuthScreen extends AbstractPlatformAuthScreen {
    private TokenInputWidget channelField;
    private TokenInputWidget chatroomField;
    private Button toggleBtn;
    /**
     * True while a lookup is running. It blocks a second lookup until the render-thread callback
     * clears it.
     */
    private boolean resolving;

    public KickAuthScreen(Screen parent) {
        super(Component.translatable("telsanix.screen.kick.title"), parent, 320, 200, 0xFF53FC18);
    }

    @Override
    protected void init() {
        KickPlatformConfig cfg = ConfigManager.get().kick;
        int pt = panelTop(), fx = fieldX(), fw = fieldW();

        // Positions are relative to the panel top. Each label is drawn 12 pixels above its field:
        // pt + 40 over pt + 52, and pt + 78 over pt + 90.
        channelField = new TokenInputWidget(fx, pt + 52, fw, 20, Component.literal("Canal"));
        channelField.setMasked(false);
        channelField.setMaxLength(50);
        channelField.setValue(cfg.channelName);
        channelField.setHint(Component.literal("nombre_del_canal"));
        addRenderableWidget(channelField);

        // 84 pixels narrower than the channel field, so the 80-pixel Resolve button fits to its
        // right with a 4-pixel gap.
        chatroomField = new TokenInputWidget(fx, pt + 90, fw - 84, 20, Component.literal("Chatroom ID"));
        chatroomField.setMasked(false);
        chatroomField.setMaxLength(20);
        chatroomField.setValue(cfg.manualChatroomId);
        chatroomField.setHint(Component.literal("automático (opcional)"));
        addRenderableWidget(chatroomField);

        addRenderableWidget(Button.builder(Component.literal("§eResolver ID"), btn -> resolve())
                .bounds(fx + fw - 80, pt + 90, 80, 20).build());

        int btnY = pt + 122, halfW = (fw - 4) / 2;
        addRenderableWidget(Button.builder(Component.literal("§aConectar"), btn -> connectChannel())
                .bounds(fx, btnY, halfW, 20).build());
        toggleBtn = addRenderableWidget(Button.builder(toggleLabel(cfg.enabled), btn -> toggleEnabled())
                .bounds(fx + halfW + 4, btnY, halfW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("< Volver"), btn -> minecraft.gui.setScreen(parent))
                .bounds(fx, btnY + 26, fw, 20).build());

        // Streamer mode overrides the unmasked setting above and forces both fields hidden.
        if (ConfigManager.get().streamerMode) {
            channelField.setForceHidden(true);
            chatroomField.setForceHidden(true);
        }
    }

    private static Component toggleLabel(boolean on) {
        return Component.literal(on ? "§aKick ON" : "§cKick OFF");
    }

    /** Looks the chatroom up off the render thread (KickAuthProvider caches it in the config). */
    private void resolve() {
        if (resolving) return;
        // Saved first, so the config holds the typed channel and manual id before the lookup runs.
        saveFields();
        String channel = channelField.getValue().trim();
        if (channel.isEmpty()) { setStatusError("Escribe el nombre del canal primero"); return; }
        resolving = true;
        setStatusWarn("Buscando el chatroom de " + channel + "...");
        ThreadUtil.IO_POOL.submit(() -> {
            KickAuthProvider.ResolveResult r = KickAuthProvider.resolveChatroom(channel);
            // The status and the resolving flag are touched only here, on the render thread, never
            // from the IO worker.
            ThreadUtil.onRenderThread(() -> {
                resolving = false;
                // Any id above zero counts as found; otherwise the provider's error text is shown.
                if (r.chatroomId() > 0) setStatusOk("✓ Chatroom ID: " + r.chatroomId());
                else setStatusError("✗ " + r.error());
            });
        });
    }

    private void connectChannel() {
        saveFields();
        String channel = channelField.getValue().trim();
        // Either a channel or a manual chatroom id is enough to connect.
        if (channel.isEmpty() && chatroomField.getValue().isBlank()) { setStatusError("Escribe el nombre del canal primero"); return; }
        // Connecting always turns Kick on, saves, and updates the toggle label to match before
        // reconnecting.
        ConfigManager.get().kick.enabled = true;
        ConfigManager.save();
        toggleBtn.setMessage(toggleLabel(true));
        PlatformManager.INSTANCE.reconnect(Platform.KICK);
        setStatusOk("✓ Conectando a " + channel);
    }

    private void toggleEnabled() {
        saveFields();
        // Reconnect runs for both the on and the off state, after the new flag is saved.
        boolean now = !ConfigManager.get().kick.enabled;
        ConfigManager.get().kick.enabled = now;
        ConfigManager.save();
        toggleBtn.setMessage(toggleLabel(now));
        PlatformManager.INSTANCE.reconnect(Platform.KICK);
        if (now) setStatusWarn("Reconectando...");
        else setStatus("Kick desactivado", 0xFF888888);
    }

    private void saveFields() {
        // Updates only the in-memory config; callers that need it on disk call ConfigManager.save
        // afterwards.
        ConfigManager.get().kick.channelName = channelField.getValue().trim();
        ConfigManager.get().kick.manualChatroomId = chatroomField.getValue().trim();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int cx = width / 2, pt = panelTop(), fx = fieldX();
        context.centeredText(font, Component.literal("§a■ §fKick Chat"), cx, pt + 8, 0xFFFFFFFF);
        context.centeredText(font, Component.literal("§7Solo lectura: no hace falta token"), cx, pt + 20, 0xFF888888);
        context.text(font, Component.literal("§7Canal:"), fx, pt + 40, 0xFFFFFFFF);
        context.text(font, Component.literal("§7Chatroom ID manual:"), fx, pt + 78, 0xFFFFFFFF);
        drawStatusLine(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public void removed() {
        // Runs when the screen is replaced, including through Back, so typed values are kept even
        // without pressing Connect.
        saveFields();
        ConfigManager.save();
    }
}
