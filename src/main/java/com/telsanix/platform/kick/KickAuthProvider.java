/*
 * Turns a Kick channel name into its numeric chatroom id by trying several sources in order until
 * one gives a positive id, then saves that id and its channel to the config. It also reads a
 * pusher key from the Kick home page and a live viewer count from the channel API. Each helper
 * catches its own network and parse failures and reports them as -1, 0 or null instead of
 * throwing, so callers only check return values.
 */
package com.telsanix.platform.kick;

import com.google.gson.JsonObject;
import com.telsanix.TelsaNix;
import com.telsanix.config.ConfigManager;
import com.telsanix.util.HttpUtil;
import com.telsanix.util.JsonUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a Kick channel slug to its numeric chatroom ID via the
 * public Kick web API, with several fallback strategies.
 */
public class KickAuthProvider {

    /**
     * On success chatroomId is positive and error is empty; on failure chatroomId is -1 and error
     * holds a message for display.
     */
    public record ResolveResult(long chatroomId, String error) {}

    /**
     * Flat array of alternating header names and values, passed as-is to HttpUtil.get for the JSON
     * API calls.
     */
    private static final String[] BROWSER_HEADERS = {
            "User-Agent",         "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
            "Accept",             "application/json, text/html, */*",
            "Accept-Language",    "en-US,en;q=0.9",
            "Accept-Encoding",    "identity",
            "Referer",            "https://kick.com/",
            "sec-ch-ua",          "\"Chromium\";v=\"124\", \"Google Chrome\";v=\"124\"",
            "sec-ch-ua-mobile",   "?0",
            "sec-fetch-dest",     "empty",
            "sec-fetch-mode",     "cors",
            "sec-fetch-site",     "same-origin"
    };

    /**
     * Drops the error text, so a result of -1 is the only sign that resolution failed.
     */
    public static long resolveChatroomId(String channelName) {
        return resolveChatroom(channelName).chatroomId();
    }

    public static ResolveResult resolveChatroom(String channelName) {
        if (channelName == null || channelName.isBlank()) return new ResolveResult(-1L, "Canal vacio");
        // Lowercased and trimmed so that " MyChannel " and "mychannel" hit the same URLs and are
        // saved under the same key.
        String channel = channelName.toLowerCase().trim();

        TelsaNix.LOGGER.info("Kick Resolve: Intentando API Directa para '{}'...", channel);
        // The first source to give an id above zero wins, and later sources are not contacted;
        // each success goes through save, so resolving also writes the config.
        long id = tryApi("https://kick.com/api/v2/channels/" + channel, channel);
        if (id > 0) return save(id, channel);

        TelsaNix.LOGGER.info("Kick Resolve: Intentando API v1 para '{}'...", channel);
        id = tryApi("https://kick.com/api/v1/channels/" + channel, channel);
        if (id > 0) return save(id, channel);

        TelsaNix.LOGGER.info("Kick Resolve: Intentando API alterna para '{}'...", channel);
        id = tryApi("https://kickapi.hackmap.win/api/v2/channels/" + channel, channel);
        if (id > 0) return save(id, channel);

        TelsaNix.LOGGER.info("Kick Resolve: Intentando Scrape de la pagina para '{}'...", channel);
        id = tryHtmlScrape(channel);
        if (id > 0) return save(id, channel);

        TelsaNix.LOGGER.info("Kick Resolve: Intentando Proxy Publico para '{}'...", channel);
        // The channel API URL is encoded as a query value for the proxy, and tryProxy unwraps the
        // proxy's JSON reply.
        id = tryProxy("https://api.allorigins.win/get?url=" + HttpUtil.encode("https://kick.com/api/v2/channels/" + channel));
        if (id > 0) return save(id, channel);

        // Reached only when all five attempts failed; nothing is saved in that case.
        return new ResolveResult(-1L, "Bloqueado por Cloudflare. Usa el ID Manual.");
    }

    public static String getPusherConfig() {
        try {
            String html = HttpUtil.get("https://kick.com", 5, new String[]{
                    "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
                    "Accept", "text/html,*/*",
                    "Accept-Language", "en-US,en;q=0.9"
            });
            // A failed fetch gives null, the same result as finding no key.
            if (html == null) return null;
            // The first pattern accepts pusher_key, pusher-key or pusherkey, with an optional
            // quote; the looser second one matches any quoted "key" and runs only when the first
            // finds nothing, and the first match found is returned.
            Pattern[] patterns = {
                    Pattern.compile("pusher[_-]?key[\"']?:\\s*[\"']([^\"']+)[\"']"),
                    Pattern.compile("[\"']key[\"']:\\s*[\"']([^\"']+)[\"']")
            };
            for (Pattern p : patterns) {
                Matcher m = p.matcher(html);
                if (m.find() && m.groupCount() >= 1) return m.group(1);
            }
            return null;
        } catch (Exception e) {
            TelsaNix.LOGGER.warn("Kick: getPusherConfig failed: {}", e.getMessage());
            return null;
        }
    }

    // --- Estrategias Privadas ---

    private static long tryApi(String url, String channel) {
        String body = HttpUtil.get(url, 4, BROWSER_HEADERS);
        // A missing or empty body counts as failure without any parsing.
        return (body == null || body.isEmpty()) ? -1 : parseChatroomId(body);
    }

    private static long tryProxy(String proxyUrl) {
        String body = HttpUtil.get(proxyUrl, 10);
        if (body == null || body.isEmpty()) return -1;
        try {
            // The proxy replies with JSON whose "contents" string holds the fetched body, which is
            // then parsed like a direct API reply; an empty or missing contents gives -1.
            JsonObject outer = JsonUtil.GSON.fromJson(body, JsonObject.class);
            String contents = JsonUtil.getString(outer, "contents", "");
            if (contents.isEmpty()) return -1;
            return parseChatroomId(contents);
        } catch (Exception e) { return -1; }
    }

    /**
     * Expects {"chatroom": {"id": N}}, so {"chatroom":{"id":42}} gives 42; a missing or non-object
     * chatroom, a missing id or invalid JSON all give -1.
     */
    private static long parseChatroomId(String jsonBody) {
        try {
            JsonObject json = JsonUtil.GSON.fromJson(jsonBody, JsonObject.class);
            JsonObject chatroom = json.getAsJsonObject("chatroom");
            if (chatroom == null) return -1;
            return JsonUtil.getLong(chatroom, "id", -1);
        } catch (Exception e) { return -1; }
    }

    /**
     * Returns 0 for a blank name, a failed request, invalid JSON or a missing or null livestream,
     * so 0 does not tell an offline channel from a failure.
     */
    public static int fetchViewerCount(String channelName) {
        if (channelName == null || channelName.isBlank()) return 0;
        String channel = channelName.toLowerCase().trim();
        String body = HttpUtil.get("https://kick.com/api/v2/channels/" + channel, 4, BROWSER_HEADERS);
        if (body == null || body.isEmpty()) return 0;
        try {
            JsonObject json = JsonUtil.GSON.fromJson(body, JsonObject.class);
            // A JSON null livestream makes getAsJsonObject throw, which the catch below also turns
            // into 0.
            JsonObject livestream = json.getAsJsonObject("livestream");
            if (livestream == null) return 0;
            return JsonUtil.getInt(livestream, "viewer_count", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    private static long tryHtmlScrape(String channel) {
        String html = HttpUtil.get("https://kick.com/" + channel, 4,
                "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
                "Accept", "text/html,application/xhtml+xml,*/*",
                "Accept-Language", "en-US,en;q=0.9"
        );
        if (html == null) return -1;

        // The patterns are tried in order against the raw page; for example, the text "chatroom":
        // {"id": 123 matches the first one and returns 123.
        Pattern[] patterns = {
                Pattern.compile("\"chatroom\":\\s*\\{\\s*\"id\":\\s*(\\d+)"),
                Pattern.compile("\"chatroomId\":\\s*(\\d+)"),
                Pattern.compile("chatroom_id[\"']?\\s*:\\s*(\\d+)")
        };
        for (Pattern p : patterns) {
            Matcher m = p.matcher(html);
            if (m.find()) {
                // The capture is digits only, so parsing fails only when the value overflows a
                // long; the next pattern is then tried.
                try { return Long.parseLong(m.group(1)); } catch (Exception e) {}
            }
        }
        return -1;
    }

    /**
     * Also records which lowercased channel the id was resolved for, and persists the config at
     * once; the empty error string marks success.
     */
    private static ResolveResult save(long id, String channel) {
        ConfigManager.get().kick.chatroomId = id;
        ConfigManager.get().kick.chatroomResolvedForChannel = channel;
        ConfigManager.save();
        TelsaNix.LOGGER.info("Kick: ID de chatroom resuelto ({}).", id);
        return new ResolveResult(id, "");
    }
}
