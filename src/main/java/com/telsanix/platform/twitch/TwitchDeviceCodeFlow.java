package com.telsanix.platform.twitch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsanix.config.ConfigManager;
import com.telsanix.model.Platform;
import com.telsanix.platform.PlatformManager;
import com.telsanix.util.HttpUtil;
import com.telsanix.util.JsonUtil;
import com.telsanix.util.ModLogger;
import com.telsanix.util.ThreadUtil;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Twitch sign-in by device code (no redirect, no client secret): asks for a code the user enters at
 * the verification URI, then polls the token endpoint until the user accepts. One flow at a time;
 * the callbacks run on an IO thread.
 */
public final class TwitchDeviceCodeFlow {
    private static final String DEVICE_URL = "https://id.twitch.tv/oauth2/device";
    private static final String TOKEN_URL = "https://id.twitch.tv/oauth2/token";
    static final String SCOPES = "chat:read chat:edit";

    /** Bumped by start and cancel: a poll loop whose number is no longer current stops. */
    private static volatile int run;
    private static volatile boolean active;
    /** Login found for the last token the poll loop got, so onTokenReceived need not ask again. */
    private static volatile String[] lastLogin;

    private TwitchDeviceCodeFlow() {}

    public static boolean isActive() { return active; }

    public static synchronized void cancel() {
        run++;
        active = false;
    }

    public static synchronized void start(String clientId, BiConsumer<String, String> onCode,
                                          Consumer<String> onToken, Consumer<String> onError) {
        int id = ++run;
        active = true;
        ThreadUtil.IO_POOL.submit(() -> {
            String error;
            try {
                error = poll(id, clientId, onCode, onToken);
            } catch (RuntimeException e) {
                error = e.toString();
            }
            if (error != null && finish(id)) onError.accept(error);
        });
    }

    /** Null when the flow ended with a token or was cancelled, else the error text. */
    private static String poll(int id, String clientId, BiConsumer<String, String> onCode, Consumer<String> onToken) {
        HttpResponse<String> r = HttpUtil.postForm(DEVICE_URL, 10, Map.of("client_id", clientId, "scopes", SCOPES));
        if (r == null) return "Twitch no responde";
        JsonObject device = JsonParser.parseString(r.body()).getAsJsonObject();
        if (r.statusCode() != 200) return JsonUtil.getString(device, "message", "HTTP " + r.statusCode());
        String deviceCode = JsonUtil.getString(device, "device_code", "");
        long interval = JsonUtil.getInt(device, "interval", 5);
        long deadline = System.currentTimeMillis() + JsonUtil.getInt(device, "expires_in", 1800) * 1000L;
        if (id != run) return null;
        onCode.accept(JsonUtil.getString(device, "user_code", ""), JsonUtil.getString(device, "verification_uri", ""));

        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(interval * 1000);
            } catch (InterruptedException e) {
                return null;
            }
            if (id != run) return null;
            r = HttpUtil.postForm(TOKEN_URL, 10, Map.of("client_id", clientId, "scopes", SCOPES,
                    "device_code", deviceCode, "grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
            if (r == null) continue; // a lost request: the next poll asks again
            JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
            if (r.statusCode() == 200) {
                String token = JsonUtil.getString(o, "access_token", "");
                lastLogin = new String[]{token, TwitchAuthProvider.fetchLogin(token)};
                if (finish(id)) onToken.accept(token);
                return null;
            }
            String msg = JsonUtil.getString(o, "message", "HTTP " + r.statusCode());
            if (msg.equals("slow_down")) interval += 5;
            else if (!msg.equals("authorization_pending")) return msg;
        }
        return "El código expiró";
    }

    /** Ends the flow if it is still the current one; false when it was cancelled or replaced. */
    private static synchronized boolean finish(int id) {
        if (id != run) return false;
        active = false;
        return true;
    }

    /** Stores "oauth:" + token and its user, turns Twitch on, saves and reconnects the chat. */
    public static void onTokenReceived(String token) {
        String[] known = lastLogin;
        String login = known != null && token.equals(known[0]) ? known[1] : TwitchAuthProvider.fetchLogin(token);
        var twitch = ConfigManager.get().twitch;
        twitch.oauthToken = "oauth:" + token;
        if (login != null) twitch.username = login;
        twitch.enabled = true;
        ConfigManager.save();
        ModLogger.info("[Twitch] token guardado para {}", login);
        PlatformManager.INSTANCE.reconnect(Platform.TWITCH);
    }
}
