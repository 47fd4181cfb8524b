package com.telsanix.platform.twitch;

import com.google.gson.JsonParser;
import com.telsanix.TelsaNixConstants;
import com.telsanix.config.ConfigManager;
import com.telsanix.platform.Pkce;
import com.telsanix.util.HttpUtil;
import com.telsanix.util.JsonUtil;
import com.telsanix.util.ModLogger;
import com.telsanix.web.TelsaNixWebServer;

import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Twitch sign-in through the browser: the authorize URL sends the user back to the local web
 * panel's /callback, whose code is exchanged for a token. PKCE stands in for the client secret.
 */
public final class TwitchOAuthFlow {
    private static final String AUTHORIZE_URL = "https://id.twitch.tv/oauth2/authorize";
    private static final String TOKEN_URL = "https://id.twitch.tv/oauth2/token";

    private static volatile String clientId;
    private static volatile String verifier;

    private TwitchOAuthFlow() {}

    /** Null client id → the configured one, else the built-in one; null when there is none. */
    public static String startAndGetUrl(String cid) {
        if (cid == null || cid.isBlank()) cid = ConfigManager.get().twitch.twitchClientId;
        if (cid == null || cid.isBlank()) cid = TelsaNixConstants.twitchCid();
        if (cid.isBlank()) return null;
        clientId = cid;
        verifier = Pkce.verifier();
        return AUTHORIZE_URL + "?response_type=code&client_id=" + HttpUtil.encode(cid)
                + "&redirect_uri=" + HttpUtil.encode(TelsaNixWebServer.TWITCH_CALLBACK)
                + "&scope=" + HttpUtil.encode(TwitchDeviceCodeFlow.SCOPES)
                + "&state=" + Pkce.verifier()
                + "&code_challenge=" + Pkce.challenge(verifier) + "&code_challenge_method=S256";
    }

    /** The token for the callback's code (stored like the device flow's), or null. */
    public static String exchangeCode(String code) {
        String cid = clientId, v = verifier;
        if (cid == null || v == null) return null;
        HttpResponse<String> r = HttpUtil.postForm(TOKEN_URL, 10, Map.of("client_id", cid, "code", code,
                "grant_type", "authorization_code", "redirect_uri", TelsaNixWebServer.TWITCH_CALLBACK, "code_verifier", v));
        if (r == null) return null;
        try {
            String token = JsonUtil.getString(JsonParser.parseString(r.body()).getAsJsonObject(), "access_token", "");
            if (r.statusCode() != 200 || token.isBlank()) {
                ModLogger.warn("[Twitch] intercambio de código rechazado: {}", r.body());
                return null;
            }
            verifier = null;
            TwitchDeviceCodeFlow.onTokenReceived(token);
            return token;
        } catch (RuntimeException e) {
            ModLogger.warn("[Twitch] respuesta de token ilegible: {}", e.toString());
            return null;
        }
    }
}
