/*
 * Reads a YouTube channel's live chat by scraping its /live page and then polling the internal
 * get_live_chat endpoint. connect hands open to the IO pool, and open runs poll in a loop with a
 * 15 s pause between attempts until the connection is stopped. poll pulls the video id, key,
 * client version and first continuation out of the page with regexes, then repeatedly posts the
 * current continuation, sends each text message through dispatch, and takes the next continuation
 * and wait time from the answer. close cancels the stored task to interrupt that thread, and
 * viewerCount fetches the page separately.
 */
package com.telsanix.platform.youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.model.ChatBadge;
import com.telsanix.model.MessageSegment;
import com.telsanix.model.MessageType;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.model.UserProfile;
import com.telsanix.platform.ChatConnection;
import com.telsanix.util.HttpUtil;
import com.telsanix.util.JsonUtil;
import com.telsanix.util.ModLogger;
import com.telsanix.util.ThreadUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * YouTube live chat without an API key of our own: the channel's /live page gives the live video,
 * the page's innertube key and the chat's first continuation; then get_live_chat is polled with
 * each answer's continuation. The page's view count is the viewer count.
 */
public class YouTubeChatConnection extends ChatConnection {
    /**
     * Pause after a failed or finished poll; the log line shows it as 15 s by dividing by 1000.
     */
    private static final long RETRY_MS = 15_000;
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
    /**
     * The page counts as live only when this canonical link, the API key and the continuation all
     * match.
     */
    private static final Pattern VIDEO = Pattern.compile("<link rel=\"canonical\" href=\"https://www\\.youtube\\.com/watch\\?v=([\\w-]{11})\"");
    private static final Pattern API_KEY = Pattern.compile("\"INNERTUBE_API_KEY\":\"([^\"]+)\"");
    private static final Pattern CLIENT_VERSION = Pattern.compile("\"INNERTUBE_CONTEXT_CLIENT_VERSION\":\"([^\"]+)\"");
    private static final Pattern CONTINUATION = Pattern.compile("\"reloadContinuationData\":\\{\"continuation\":\"([^\"]+)\"");
    private static final Pattern VIEWERS = Pattern.compile("\"originalViewCount\":\"(\\d+)\"");
    /**
     * One client is shared by every connection; it sets only the connect timeout, and poll adds a
     * 10 s timeout to each request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * Future of the running open loop, kept so close can interrupt it.
     */
    private volatile Future<?> task;

    @Override
    public void connect() {
        // Set before submitting, so the status reads as connecting even before the pool thread
        // starts.
        connecting = true;
        task = ThreadUtil.IO_POOL.submit(this::open);
    }

    @Override
    protected void close() {
        Future<?> t = task;
        // cancel(true) interrupts the pool thread, so a sleep or HttpClient.send in progress
        // throws InterruptedException, which open treats as the end.
        if (t != null) t.cancel(true);
    }

    @Override
    public int viewerCount() {
        // Fetches the page again on every call; the result is -1 when no handle is set, the fetch
        // gives null or the page has no view count.
        String page = livePage();
        Matcher m = page == null ? null : VIEWERS.matcher(page);
        return m != null && m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** The channel's /live page: @handle or a UC… channel id. */
    private static String livePage() {
        // A null handle counts as empty, which returns null without any request.
        String h = ConfigManager.get().youtube.channelHandle == null ? "" : ConfigManager.get().youtube.channelHandle.trim();
        if (h.isEmpty()) return null;
        String path = h.matches("UC[\\w-]{22}") ? "channel/" + h : h.startsWith("@") ? h : "@" + h;
        return HttpUtil.get("https://www.youtube.com/" + path + "/live", 10,
                "User-Agent", UA, "Accept-Language", "en-US,en;q=0.9");
    }

    @Override
    protected void open() {
        // Every way poll returns, normally or through a non-interrupt exception, leads to the
        // retry pause.
        while (!stopped) {
            try {
                poll();
            } catch (InterruptedException e) {
                // An interrupt from close ends the thread without a retry.
                return;
            } catch (Exception e) {
                ModLogger.warn("[YouTube] {}", e.toString());
            }
            // Marks the connection as reconnecting for the duration of the pause.
            connected = false;
            connecting = true;
            // Checked again so a stop during poll does not wait the full 15 s.
            if (stopped) return;
            ModLogger.warn("[YouTube] reintentando en {} s", RETRY_MS / 1000);
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Finds the live video and polls its chat until the stream ends or a request fails. */
    private void poll() throws Exception {
        String page = livePage();
        if (page == null) { ModLogger.warn("[YouTube] canal no encontrado"); return; }
        Matcher video = VIDEO.matcher(page), key = API_KEY.matcher(page), cont = CONTINUATION.matcher(page);
        // If any of the three is missing, poll returns and open tries again after RETRY_MS.
        if (!video.find() || !key.find() || !cont.find()) { ModLogger.warn("[YouTube] el canal no está en directo"); return; }
        Matcher ver = CLIENT_VERSION.matcher(page);
        // The client version is optional; a fixed fallback is sent when the page lacks one.
        String version = ver.find() ? ver.group(1) : "2.20250101.01.00";
        String continuation = cont.group(1);
        connected = true;
        connecting = false;
        ModLogger.info("[YouTube] conectado al chat del vídeo {}", video.group(1));
        // Each pass posts
        // {"context":{"client":{"clientName":"WEB","clientVersion":…}},"continuation":…} with the
        // token from the previous answer.
        while (!stopped) {
            JsonObject body = new JsonObject(), context = new JsonObject(), client = new JsonObject();
            client.addProperty("clientName", "WEB");
            client.addProperty("clientVersion", version);
            context.add("client", client);
            body.add("context", context);
            body.addProperty("continuation", continuation);
            HttpResponse<String> r = CLIENT.send(HttpRequest.newBuilder(URI.create(
                            "https://www.youtube.com/youtubei/v1/live_chat/get_live_chat?key=" + HttpUtil.encode(key.group(1)) + "&prettyPrint=false"))
                    .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json").header("User-Agent", UA)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
            // A non-200 answer ends this poll, so the next attempt starts over from the /live
            // page.
            if (r.statusCode() != 200) { ModLogger.warn("[YouTube] get_live_chat HTTP {}", r.statusCode()); return; }
            JsonObject cc = JsonUtil.GSON.fromJson(r.body(), JsonObject.class).getAsJsonObject("continuationContents");
            JsonObject live = cc == null ? null : cc.getAsJsonObject("liveChatContinuation");
            // An answer without liveChatContinuation is read as the end of the stream.
            if (live == null) { ModLogger.info("[YouTube] el directo terminó"); return; }
            JsonArray actions = live.getAsJsonArray("actions");
            if (actions != null) for (JsonElement a : actions) dispatch(a.getAsJsonObject());
            long wait = 5000;
            // Cleared so only a token from this answer is used; when several entries match, the
            // last timed or invalidation entry found wins, and wait stays 5000 ms when none has
            // timeoutMs.
            continuation = null;
            for (JsonElement c : live.getAsJsonArray("continuations")) {
                for (String kind : List.of("timedContinuationData", "invalidationContinuationData")) {
                    JsonObject d = c.getAsJsonObject().getAsJsonObject(kind);
                    if (d == null) continue;
                    continuation = JsonUtil.getString(d, "continuation", null);
                    wait = JsonUtil.getLong(d, "timeoutMs", wait);
                }
            }
            if (continuation == null) { ModLogger.info("[YouTube] el directo terminó"); return; }
            // The wait is clamped to 1–10 s, so a timeoutMs of 200 waits 1000 ms and one of 30000
            // waits 10000 ms.
            Thread.sleep(Math.max(1000, Math.min(wait, 10_000)));
        }
    }

    private static void dispatch(JsonObject action) {
        JsonObject add = action.getAsJsonObject("addChatItemAction");
        // Only added items that have a text message renderer become messages; other actions and
        // item kinds are skipped.
        JsonObject m = add == null ? null : add.getAsJsonObject("item").getAsJsonObject("liveChatTextMessageRenderer");
        if (m == null) return;
        StringBuilder text = new StringBuilder();
        // The text is the concatenation of every run's text, and runs without text add nothing.
        for (JsonElement run : m.getAsJsonObject("message").getAsJsonArray("runs"))
            text.append(JsonUtil.getString(run.getAsJsonObject(), "text", ""));
        String author = JsonUtil.getString(m.getAsJsonObject("authorName"), "simpleText", "?");
        List<ChatBadge> badges = new ArrayList<>();
        JsonArray arr = m.getAsJsonArray("authorBadges");
        if (arr != null) for (JsonElement b : arr) {
            JsonObject r = b.getAsJsonObject().getAsJsonObject("liveChatAuthorBadgeRenderer");
            JsonObject icon = r.getAsJsonObject("icon");
            // A badge without an icon but with a custom thumbnail becomes "subscriber", and the
            // OWNER, MODERATOR and VERIFIED icons map to role ids; any other badge is dropped.
            String id = icon == null ? (r.has("customThumbnail") ? "subscriber" : "")
                    : switch (JsonUtil.getString(icon, "iconType", "")) {
                        case "OWNER" -> "broadcaster";
                        case "MODERATOR" -> "moderator";
                        case "VERIFIED" -> "verified";
                        default -> "";
                    };
            if (!id.isEmpty()) badges.add(new ChatBadge(id, JsonUtil.getString(r, "tooltip", id), "", -1));
        }
        String s = text.toString();
        // timestampUsec is in microseconds and is divided by 1000 to get ms, and the fallback
        // now*1000 gives the current time back; the user id falls back to the author name, and the
        // id falls back to a random UUID.
        ChatMessageDispatcher.INSTANCE.dispatch(new UnifiedChatMessage(
                JsonUtil.getString(m, "id", UUID.randomUUID().toString()), Platform.YOUTUBE,
                JsonUtil.getLong(m, "timestampUsec", System.currentTimeMillis() * 1000) / 1000,
                new UserProfile(JsonUtil.getString(m, "authorExternalChannelId", author), author, "", 0xFFFFFFFF),
                s, List.of(new MessageSegment.TextSegment(s)), badges, MessageType.CHAT));
    }
}
