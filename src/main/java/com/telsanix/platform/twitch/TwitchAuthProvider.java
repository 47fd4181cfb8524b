package com.telsanix.platform.twitch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsanix.util.HttpUtil;
import com.telsanix.util.JsonUtil;
import com.telsanix.util.ModLogger;

/** Asks Twitch whom a user token belongs to. */
public final class TwitchAuthProvider {
    private static final String VALIDATE_URL = "https://id.twitch.tv/oauth2/validate";

    private TwitchAuthProvider() {}

    /** True when Twitch accepts the token (with or without the "oauth:" prefix). */
    public static boolean validateToken(String token) {
        return fetchLogin(token) != null;
    }

    /** The login of the token's user, or null when Twitch rejects the token or cannot be reached. */
    public static String fetchLogin(String token) {
        if (token == null || token.isBlank()) return null;
        String raw = token.trim().startsWith("oauth:") ? token.trim().substring(6) : token.trim();
        String body = HttpUtil.get(VALIDATE_URL, 10, "Authorization", "OAuth " + raw);
        if (body == null) return null;
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            String login = JsonUtil.getString(o, "login", "");
            return login.isBlank() ? null : login;
        } catch (RuntimeException e) {
            ModLogger.warn("[Twitch] respuesta de validate ilegible: {}", e.toString());
            return null;
        }
    }
}
