/*
 * Lets the player enter the Spotify app's Client ID, start the browser sign-in and drop the stored
 * tokens. The Client ID is copied into the config and saved when Conectar is pressed and again
 * when the screen is removed, so a typed value is kept even if the player leaves without
 * connecting. The status line starts from the stored refresh token when the screen is built, and
 * each button's outcome then replaces it.
 */
package com.telsanix.screen;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.SpotifyConfig;
import com.telsanix.platform.spotify.SpotifyOAuthFlow;
import com.telsanix.screen.widget.TokenInputWidget;
import com.telsanix.util.ThreadUtil;
import com.telsanix.web.TelsaNixWebServer;
import com.telsanix.web.WebUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Spotify: the app's Client ID and "Conectar", which opens Spotify's authorize page in the browser;
 * the web panel's /callback/spotify finishes the sign-in and stores the tokens.
 */
public class SpotifyAuthScreen extends AbstractPlatformAuthScreen {

    /**
     * Accent colour handed to the base screen, in ARGB form with full alpha.
     */
    private static final int ACCENT = 0xFF1DB954;

    private TokenInputWidget clientIdField;

    public SpotifyAuthScreen(Screen parent) {
        super(Component.literal("Spotify"), parent, 300, 170, ACCENT);
    }

    @Override
    protected void init() {
        int fx = fieldX(), fw = fieldW(), pt = panelTop();
        // The field sits 40 pixels below the panel top, under the redirect hint drawn at 28.
        clientIdField = new TokenInputWidget(fx, pt + 40, fw, 20, Component.literal("Client ID"));
        // The Client ID is shown in clear unless streamer mode forces it hidden a few lines below.
        clientIdField.setMasked(false);
        clientIdField.setMaxLength(100);
        clientIdField.setValue(ConfigManager.get().spotify.clientId);
        clientIdField.setHint(Component.literal("Client ID de tu app de Spotify"));
        if (ConfigManager.get().streamerMode) clientIdField.setForceHidden(true);
        addRenderableWidget(clientIdField);

        // The two buttons share the field width with a 4-pixel gap between them; a width of 200
        // gives halves of 98.
        int half = (fw - 4) / 2;
        standardButton(Component.literal("§aConectar"), fx, pt + 70, half,
                "Abre la autorización de Spotify en el navegador", btn -> connect());
        standardButton(Component.literal("§cDesconectar"), fx + half + 4, pt + 70, half, btn -> disconnect());
        backButton(parent, fx, pt + 96, fw);
        showState();
    }

    private void connect() {
        // The typed value is stored and saved before the URL is requested, so the config already
        // holds it when the flow starts.
        ConfigManager.get().spotify.clientId = clientIdField.getValue().trim();
        ConfigManager.save();
        String url = SpotifyOAuthFlow.startAndGetUrl();
        // A null URL is reported to the player as a missing Client ID.
        if (url == null) {
            setStatusError("Escribe el Client ID primero");
            return;
        }
        setStatusWarn("Autoriza en el navegador...");
        // Opening the browser is handed to the IO pool instead of running on the UI thread.
        ThreadUtil.IO_POOL.submit(() -> WebUtil.openInBrowser(url));
    }

    private void disconnect() {
        SpotifyConfig s = ConfigManager.get().spotify;
        // Only the tokens and expiry are cleared and the Client ID stays, so Conectar can be
        // pressed again straight away.
        s.accessToken = "";
        s.refreshToken = "";
        s.expiresAtMs = 0L;
        ConfigManager.save();
        setStatus("Spotify desconectado", 0xFF888888);
    }

    private void showState() {
        // Connection state is judged by the refresh token alone, and a blank one reads as not
        // connected.
        if (ConfigManager.get().spotify.refreshToken.isBlank()) setStatus("Sin conectar", 0xFF888888);
        else setStatusOk("✓ Conectado");
    }

    @Override
    public void removed() {
        // Runs however the screen is left, so an edited Client ID is kept without pressing
        // Conectar.
        ConfigManager.get().spotify.clientId = clientIdField.getValue().trim();
        ConfigManager.save();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        drawTitle(ctx, panelTop() + 10);
        // Shows the callback address the web panel serves for the Spotify sign-in.
        drawHint(ctx, "Redirect: " + TelsaNixWebServer.SPOTIFY_CALLBACK, fieldX(), panelTop() + 28);
        drawStatusLine(ctx);
    }
}
