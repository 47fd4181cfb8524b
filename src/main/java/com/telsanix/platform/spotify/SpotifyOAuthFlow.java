package com.telsanix.platform.spotify;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.SpotifyConfig;
import com.telsanix.platform.Pkce;
import com.telsanix.util.HttpUtil;
import com.telsanix.util.JsonUtil;
import com.telsanix.util.ModLogger;
import com.telsanix.web.TelsaNixWebServer;

import java.net.http.HttpResponse;
import java.util.Map;

/** Spotify sign-in (authorization code with PKCE): the authorize URL and the code exchange. */
public final class SpotifyOAuthFlow {
    private static final String AUTHORIZE_URL = "https://accounts.spotify.com/authorize";
    private static final String TOKEN_URL = "https://accounts.spotify.com/api/token";
    private static final String SCOPES = "user-read-currently-playing user-read-playback-state";

    private static volatile String verifier;

    private SpotifyOAuthFlow() {}

    /** The URL to open in the browser, or null when no client id is configured. */
    public static String startAndGetUrl() {
        String cid = ConfigManager.get().spotify.clientId;
        if (cid == null || cid.isBlank()) return null;
        verifier = Pkce.verifier();
        return AUTHORIZE_URL + "?response_type=code&client_id=" + HttpUtil.encode(cid.trim())
                + "&redirect_uri=" + HttpUtil.encode(TelsaNixWebServer.SPOTIFY_CALLBACK)
                + "&scope=" + HttpUtil.encode(SCOPES)
                + "&code_challenge_method=S256&code_challenge=" + Pkce.challenge(verifier);
    }

    /** Exchanges the callback's code; on success the tokens and their expiry are stored and saved. */
    public static boolean exchangeCode(String code) {
        String v = verifier;
        if (v == null) return false;
        SpotifyConfig cfg = ConfigManager.get().spotify;
        HttpResponse<String> r = HttpUtil.postForm(TOKEN_URL, 10, Map.of("grant_type", "authorization_code",
                "code", code, "redirect_uri", TelsaNixWebServer.SPOTIFY_CALLBACK,
                "client_id", cfg.clientId.trim(), "code_verifier", v));
        if (!store(r, "intercambio de código")) return false;
        verifier = null;
        return true;
    }

    /** Swaps the refresh token for a new access token (the now-playing poller uses it when it expires). */
    public static boolean refresh() {
        SpotifyConfig cfg = ConfigManager.get().spotify;
        if (cfg.refreshToken == null || cfg.refreshToken.isBlank()) return false;
        return store(HttpUtil.postForm(TOKEN_URL, 10, Map.of("grant_type", "refresh_token",
                "refresh_token", cfg.refreshToken, "client_id", cfg.clientId.trim())), "renovación del token");
    }

    /** Stores the tokens of a token answer and saves; false when it was refused or unreadable. */
    private static boolean store(HttpResponse<String> r, String what) {
        if (r == null) return false;
        SpotifyConfig cfg = ConfigManager.get().spotify;
        try {
            JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
            String access = JsonUtil.getString(o, "access_token", "");
            if (r.statusCode() != 200 || access.isBlank()) {
                ModLogger.warn("[Spotify] {} rechazado: {}", what, r.body());
                return false;
            }
            cfg.accessToken = access;
            cfg.refreshToken = JsonUtil.getString(o, "refresh_token", cfg.refreshToken);
            cfg.expiresAtMs = System.currentTimeMillis() + JsonUtil.getLong(o, "expires_in", 3600) * 1000L;
            ConfigManager.save();
            return true;
        } catch (RuntimeException e) {
            ModLogger.warn("[Spotify] respuesta de token ilegible: {}", e.toString());
            return false;
        }
    }
}
