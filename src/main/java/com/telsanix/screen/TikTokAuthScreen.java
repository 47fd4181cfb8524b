/*
 * Edits the TikTok channel name, session cookie and API key, and switches the TikTok connection on
 * or off. saveFields copies all three fields into the config before any button acts and again when
 * the screen is removed, so typed values reach the config however the screen is left. Conectar and
 * the toggle both save the config, relabel the toggle and ask PlatformManager to reconnect TikTok.
 * In streamer mode every field draws as asterisks and both eye buttons are disabled.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.TikTokPlatformConfig;
import com.telsanix.model.Platform;
import com.telsanix.platform.PlatformManager;
import com.telsanix.screen.widget.TokenInputWidget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * TikTok: the channel, the sessionid cookie and the EulerStream API key (both secrets masked, each
 * with its eye button), ON/OFF, Conectar and back.
 */
public class TikTokAuthScreen extends AbstractPlatformAuthScreen {
    /**
     * Kept as fields because saveFields reads all three on each button press and on removal.
     */
    private TokenInputWidget channelField;
    private TokenInputWidget sessionField;
    private TokenInputWidget apiKeyField;
    /**
     * Kept so that Conectar and the toggle can relabel it after changing the enabled flag.
     */
    private Button toggleBtn;

    public TikTokAuthScreen(Screen parent) {
        super(Component.translatable("telsanix.screen.tiktok.title"), parent, 320, 236, 0xFFEE1D52);
    }

    @Override
    protected void init() {
        TikTokPlatformConfig cfg = ConfigManager.get().tiktok;
        int pt = panelTop(), fx = fieldX(), fw = fieldW();
        boolean streamer = ConfigManager.get().streamerMode;

        // Rows are 38 pixels apart: labels sit at 40, 78 and 116, and each field starts 12 pixels
        // below its label.
        channelField = new TokenInputWidget(fx, pt + 52, fw, 20, Component.literal("Canal"));
        channelField.setMasked(false);
        channelField.setMaxLength(50);
        channelField.setValue(cfg.channelName);
        channelField.setHint(Component.literal("usuario (sin @)"));
        // Streamer mode hides even the channel, which is otherwise shown in clear.
        channelField.setForceHidden(streamer);
        addRenderableWidget(channelField);

        sessionField = secretField(fx, pt + 90, fw, "Session ID", cfg.sessionId, "sessionid (opcional)", streamer);
        apiKeyField = secretField(fx, pt + 128, fw, "API Key", cfg.apiKey, "API key de EulerStream (opcional)", streamer);

        // The buttons start at 160, below the API key field that ends at 148, and the back button
        // sits one 26-pixel row lower.
        int btnY = pt + 160, halfW = (fw - 4) / 2;
        addRenderableWidget(Button.builder(Component.literal("§aConectar"), btn -> connectChannel())
                .bounds(fx, btnY, halfW, 20).build());
        toggleBtn = addRenderableWidget(Button.builder(toggleLabel(cfg.enabled), btn -> toggleEnabled())
                .bounds(fx + halfW + 4, btnY, halfW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("< Volver"), btn -> minecraft.gui.setScreen(parent))
                .bounds(fx, btnY + 26, fw, 20).build());
    }

    /** A masked field with its eye button (● masked, ○ shown); the button is off in streamer mode. */
    private TokenInputWidget secretField(int x, int y, int w, String label, String value, String hint, boolean streamer) {
        // The field is 22 pixels narrower than the row, so the 20-pixel eye button fits at its
        // right edge with a 2-pixel gap.
        TokenInputWidget f = new TokenInputWidget(x, y, w - 22, 20, Component.literal(label));
        f.setValue(value);
        f.setHint(Component.literal(hint));
        f.setForceHidden(streamer);
        addRenderableWidget(f);
        // The button starts as ● because new fields are masked; each press flips the mask and sets
        // ● or ○ to match.
        Button eye = addRenderableWidget(Button.builder(Component.literal("●"), btn -> {
                    f.toggleMask();
                    btn.setMessage(Component.literal(f.isMasked() ? "●" : "○"));
                })
                .tooltip(Tooltip.create(Component.translatable("telsanix.tooltip.toggle_visibility")))
                .bounds(x + w - 20, y, 20, 20).build());
        // Disabled in streamer mode, where the field draws hidden whatever the mask is.
        eye.active = !streamer;
        return f;
    }

    private static Component toggleLabel(boolean on) {
        return Component.literal(on ? "§aTikTok ON" : "§cTikTok OFF");
    }

    private void connectChannel() {
        // Saving first puts the typed values in the config before the reconnect is requested.
        saveFields();
        String channel = channelField.getValue().trim();
        // An empty channel stops here, before TikTok is enabled or reconnected.
        if (channel.isEmpty()) { setStatusError("Escribe el nombre del canal primero"); return; }
        ConfigManager.get().tiktok.enabled = true;
        ConfigManager.save();
        toggleBtn.setMessage(toggleLabel(true));
        PlatformManager.INSTANCE.reconnect(Platform.TIKTOK);
        // Any @ the user typed is removed, so the message shows a single leading @.
        setStatusOk("✓ Conectando a @" + channel.replace("@", ""));
    }

    private void toggleEnabled() {
        saveFields();
        // The new state is the stored flag flipped, and the label is set from it so the two agree.
        boolean now = !ConfigManager.get().tiktok.enabled;
        ConfigManager.get().tiktok.enabled = now;
        ConfigManager.save();
        toggleBtn.setMessage(toggleLabel(now));
        // A reconnect is requested both when turning TikTok on and when turning it off.
        PlatformManager.INSTANCE.reconnect(Platform.TIKTOK);
        if (now) setStatusWarn("Reconectando...");
        else setStatus("TikTok desactivado", 0xFF888888);
    }

    /**
     * Only copies the values into the config; each caller saves it afterwards.
     */
    private void saveFields() {
        TikTokPlatformConfig cfg = ConfigManager.get().tiktok;
        cfg.channelName = channelField.getValue().trim();
        cfg.sessionId = sessionField.getValue().trim();
        cfg.apiKey = apiKeyField.getValue().trim();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int cx = width / 2, pt = panelTop(), fx = fieldX();
        // Labels are drawn before the base class's render state, so its drawing follows them.
        context.centeredText(font, Component.literal("§d■ §fTikTok Live Chat"), cx, pt + 8, 0xFFFFFFFF);
        context.centeredText(font, Component.literal("§7Conexión a través de EulerStream"), cx, pt + 20, 0xFF888888);
        context.text(font, Component.literal("§7Canal:"), fx, pt + 40, 0xFFFFFFFF);
        context.text(font, Component.literal("§7Session ID:"), fx, pt + 78, 0xFFFFFFFF);
        context.text(font, Component.literal("§7API Key de EulerStream:"), fx, pt + 116, 0xFFFFFFFF);
        drawStatusLine(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public void removed() {
        // Saving on removal keeps edits that were typed but never confirmed with a button.
        saveFields();
        ConfigManager.save();
    }
}
