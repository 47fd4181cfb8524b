/*
 * Connects to one Kick chatroom through a Pusher websocket and forwards its chat messages to the
 * shared dispatcher. open resolves the chatroom id and the app key, builds the wss URI and
 * attaches a Listener. The Listener reassembles text frames and passes each JSON event to handle,
 * which subscribes once the connection is established, marks the connection live when the
 * subscription succeeds, answers pings and hands chat events to dispatch. A close, an error or a
 * failed start all go through dropped, which schedules a retry unless the connection was stopped
 * or that socket is no longer the current one.
 */
package com.telsanix.platform.kick;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.KickPlatformConfig;
import com.telsanix.model.ChatBadge;
import com.telsanix.model.MessageSegment;
import com.telsanix.model.MessageType;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.model.UserProfile;
import com.telsanix.platform.ChatConnection;
import com.telsanix.util.JsonUtil;
import com.telsanix.util.ModLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Kick chat over Pusher: resolves the chatroom (manual id, the cached one for this channel, else
 * KickAuthProvider), takes the Pusher key (configured, or read from kick.com while it is the
 * placeholder), subscribes to chatrooms.&lt;id&gt;.v2 and turns ChatMessageEvents into messages.
 */
public class KickChatConnection extends ChatConnection {
    /**
     * Pause before reopening; the log shows it in seconds, 10_000 / 1000 = 10.
     */
    private static final long RETRY_MS = 10_000;
    /**
     * The pusherAppKey that a fresh config holds; open treats a configured key equal to it as
     * unset and fetches the key from kick.com instead.
     */
    private static final String PLACEHOLDER_KEY = new KickPlatformConfig().pusherAppKey;

    /**
     * The current socket; dropped compares callback sockets against it so events from an older,
     * replaced socket are ignored.
     */
    private volatile WebSocket socket;
    /**
     * Set in open before connecting, because the connection_established handler subscribes to
     * whatever name it holds.
     */
    private volatile String channel = "";

    @Override
    protected void close() {
        WebSocket ws = socket;
        // Cleared before abort so any close or error callback from this socket finds ws != socket
        // and dropped schedules no retry.
        socket = null;
        if (ws != null) ws.abort();
    }

    @Override
    public int viewerCount() {
        // Asked fresh on each call, by the configured channel name rather than the resolved
        // chatroom id.
        return KickAuthProvider.fetchViewerCount(ConfigManager.get().kick.channelName);
    }

    @Override
    protected void open() {
        if (stopped) return;
        KickPlatformConfig cfg = ConfigManager.get().kick;
        long room = chatroomId(cfg);
        // room <= 0 covers both a non-numeric manual id (-1) and a failed resolve; dropped(null,
        // …) always passes its staleness check, so a retry is scheduled.
        if (room <= 0) { dropped(null, "no se pudo resolver el chatroom (usa el ID manual)"); return; }
        String key = cfg.pusherAppKey;
        // A null, blank or placeholder key falls back to the key read from kick.com; a null result
        // from that lookup ends the attempt below.
        if (key == null || key.isBlank() || key.equals(PLACEHOLDER_KEY)) key = KickAuthProvider.getPusherConfig();
        if (key == null) { dropped(null, "no se encontró la clave de Pusher"); return; }
        // For example, room 12345 gives "chatrooms.12345.v2".
        channel = "chatrooms." + room + ".v2";
        URI uri = URI.create("wss://ws-" + cfg.pusherCluster + ".pusher.com/app/" + key
                + "?protocol=7&client=js&version=8.4.0&flash=false");
        try {
            // join blocks until the handshake ends; a failed handshake surfaces as an unchecked
            // exception and is caught below.
            WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new Listener()).join();
            // A stop that arrived during the handshake aborts the new socket without publishing
            // it, so nothing reconnects.
            if (stopped) { ws.abort(); return; }
            socket = ws;
        } catch (RuntimeException e) {
            dropped(null, e.toString());
        }
    }

    /** manualChatroomId, else the cached id when it was resolved for this channel, else a fresh resolve. */
    private static long chatroomId(KickPlatformConfig cfg) {
        String manual = cfg.manualChatroomId == null ? "" : cfg.manualChatroomId.trim();
        // A manual id always wins; if it is not numeric, -1 is returned with no fallback to
        // resolving by channel name.
        if (!manual.isEmpty()) {
            try {
                return Long.parseLong(manual);
            } catch (NumberFormatException e) {
                ModLogger.warn("[Kick] ID manual no numérico: {}", manual);
                return -1;
            }
        }
        String name = cfg.channelName == null ? "" : cfg.channelName.toLowerCase().trim();
        // The cached id is reused only when it was resolved for this same lowercased, trimmed
        // name; for example "Foo " becomes "foo" before the comparison.
        if (cfg.chatroomId > 0 && name.equals(cfg.chatroomResolvedForChannel)) return cfg.chatroomId;
        KickAuthProvider.ResolveResult r = KickAuthProvider.resolveChatroom(name);
        // A failed resolve is logged but its id is still returned, so open sees a value <= 0 and
        // treats the attempt as failed.
        if (r.chatroomId() <= 0) ModLogger.warn("[Kick] {}", r.error());
        return r.chatroomId();
    }

    /**
     * synchronized together with join means only one frame is in flight at a time, so a pong and a
     * subscribe never overlap; a failed send is only logged.
     */
    private synchronized void write(WebSocket ws, String event, JsonObject data) {
        JsonObject m = new JsonObject();
        m.addProperty("event", event);
        m.add("data", data);
        try {
            ws.sendText(m.toString(), true).join();
        } catch (RuntimeException e) {
            ModLogger.warn("[Kick] envío fallido: {}", e.toString());
        }
    }

    /** A closed or failed socket, or a failed start: unless we closed it, try again after a pause. */
    private void dropped(WebSocket ws, String why) {
        // A null ws (a failed start) always goes on, while a callback from a socket that is no
        // longer current returns here.
        if (stopped || (ws != null && ws != socket)) return;
        socket = null;
        ModLogger.warn("[Kick] {}; reintentando en {} s", why, RETRY_MS / 1000);
        retryAfter(RETRY_MS);
    }

    private void handle(WebSocket ws, JsonObject m) {
        String event = JsonUtil.getString(m, "event", "");
        JsonElement d = m.get("data");
        // Pusher sends data as a JSON string inside the frame, so it is parsed a second time; an
        // object is used as it is, and a missing or other value becomes an empty object.
        JsonObject data = d != null && d.isJsonPrimitive() ? JsonUtil.GSON.fromJson(d.getAsString(), JsonObject.class)
                : d != null && d.isJsonObject() ? d.getAsJsonObject() : new JsonObject();
        switch (event) {
            case "pusher:connection_established" -> {
                JsonObject sub = new JsonObject();
                // An empty auth, since the chatroom channel is subscribed to without signing.
                sub.addProperty("auth", "");
                sub.addProperty("channel", channel);
                write(ws, "pusher:subscribe", sub);
            }
            // Both the internal and the plain event names count as success.
            case "pusher_internal:subscription_succeeded", "pusher:subscription_succeeded" -> {
                connected = true;
                connecting = false;
                ModLogger.info("[Kick] conectado a {}", channel);
            }
            case "pusher:ping" -> write(ws, "pusher:pong", new JsonObject());
            case "pusher:error" -> ModLogger.warn("[Kick] Pusher: {}", data);
            // The Java literal for the event name App\Events\ChatMessageEvent.
            case "App\\Events\\ChatMessageEvent" -> dispatch(data);
            default -> {}
        }
    }

    private static void dispatch(JsonObject d) {
        // A payload without sender throws here; onText catches it and logs the event as not
        // understood.
        JsonObject sender = d.getAsJsonObject("sender");
        JsonObject identity = sender.getAsJsonObject("identity");
        String name = JsonUtil.getString(sender, "username", "?");
        int color = 0xFFFFFFFF;
        List<ChatBadge> badges = new ArrayList<>();
        if (identity != null) {
            String hex = JsonUtil.getString(identity, "color", "");
            // Only #RRGGBB is accepted, with full alpha added: "#1E90FF" gives 0xFF1E90FF;
            // anything else stays white.
            if (hex.matches("#[0-9A-Fa-f]{6}")) color = 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
            JsonArray arr = identity.getAsJsonArray("badges");
            if (arr != null) for (JsonElement b : arr) {
                String type = JsonUtil.getString(b.getAsJsonObject(), "type", "");
                // Badges without a type are skipped; the badge text falls back to the type.
                if (!type.isEmpty()) badges.add(new ChatBadge(type, JsonUtil.getString(b.getAsJsonObject(), "text", type), "", -1));
            }
        }
        long ts = System.currentTimeMillis();
        try {
            // When created_at is missing or does not parse as an Instant, the receive time stays.
            ts = Instant.parse(JsonUtil.getString(d, "created_at", "")).toEpochMilli();
        } catch (RuntimeException ignored) {}
        String text = JsonUtil.getString(d, "content", "");
        // The message id falls back to a random UUID and the user id falls back to the username;
        // the text becomes a single text segment.
        ChatMessageDispatcher.INSTANCE.dispatch(new UnifiedChatMessage(
                JsonUtil.getString(d, "id", UUID.randomUUID().toString()), Platform.KICK, ts,
                new UserProfile(JsonUtil.getString(sender, "id", name), name, "", color),
                text, List.of(new MessageSegment.TextSegment(text)), badges, MessageType.CHAT));
    }

    private final class Listener implements WebSocket.Listener {
        /**
         * Holds the fragments of one websocket message until the fragment marked last arrives.
         */
        private final StringBuilder buf = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            buf.append(data);
            if (last) {
                String all = buf.toString();
                // Emptied before handling so a failing handler leaves no partial text for the next
                // message.
                buf.setLength(0);
                try {
                    handle(ws, JsonUtil.GSON.fromJson(all, JsonObject.class));
                } catch (RuntimeException e) {
                    ModLogger.warn("[Kick] evento no entendido: {} ({})", all, e.toString());
                }
            }
            // Runs after every fragment; without it the socket delivers no further onText calls.
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            dropped(ws, "conexión cerrada (" + code + " " + reason + ")");
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            dropped(ws, error.toString());
        }
    }
}
