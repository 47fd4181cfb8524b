// Stand-in for the TikTokLiveJava library's live client, written from the mod's callers (not the
// real library): it asks its LiveHttpClient for the user's data (room id, status), the live data
// and the connection data (push server URL, route params, cookies), then reads the room from the
// push server's websocket. The push server's wire format is the stand-in's own (the services'
// tiktok.js speaks it): one JSON object per text frame,
//   {"type":"comment","msgId":"…","timestamp":ms,"comment":"…",
//    "user":{"userId":"…","uniqueId":"…","nickname":"…","badges":["moderator",…]}}
//   {"type":"roomUser","viewerCount":n}
//   {"type":"liveEnd"}                       (the push server then closes)
// The route params are added to the push URL's query, the cookies sent as the Cookie header.
package io.github.jwdeveloper.tiktok;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.github.jwdeveloper.tiktok.data.requests.LiveConnectionData;
import io.github.jwdeveloper.tiktok.data.requests.LiveData;
import io.github.jwdeveloper.tiktok.data.requests.LiveUserData;
import io.github.jwdeveloper.tiktok.http.LiveHttpClient;
import io.github.jwdeveloper.tiktok.live.LiveRoomInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class TikTokLiveClient {
    /** A chat comment in the room. */
    public record Comment(String msgId, String userId, String uniqueId, String nickname, String text,
                          List<String> badges, long timestamp) {}

    private final String hostName;
    private final LiveHttpClient http;
    private Consumer<Comment> onComment = c -> {};
    private IntConsumer onViewers = n -> {};
    private Consumer<String> onDisconnected = r -> {};
    private volatile WebSocket socket;
    private volatile boolean closed;

    public TikTokLiveClient(String hostName, LiveHttpClient http) {
        this.hostName = hostName;
        this.http = http;
    }

    public TikTokLiveClient onComment(Consumer<Comment> l) { onComment = l; return this; }
    public TikTokLiveClient onViewerCount(IntConsumer l) { onViewers = l; return this; }
    /** Called once when the push connection ends (not after disconnect()). */
    public TikTokLiveClient onDisconnected(Consumer<String> l) { onDisconnected = l; return this; }

    /** Blocks until the push server's websocket is open; IOException says why not (not found, offline, …). */
    public LiveRoomInfo connect() throws IOException {
        LiveUserData.Response user = http.fetchLiveUserData(new LiveUserData.Request(hostName));
        // Unknown and offline hosts fail here with a checked IOException, where the library throws
        // its own unchecked exceptions for these cases.
        switch (user.getUserStatus()) {
            case NotFound -> throw new IOException("usuario @" + hostName + " no encontrado");
            case Offline -> throw new IOException("@" + hostName + " no está en directo");
            case Live -> {}
        }
        LiveRoomInfo room = user.getRoomInfo();
        LiveData.Response live = http.fetchLiveData(new LiveData.Request(room.getRoomId()));
        if (live.getLiveStatus() != LiveData.LiveStatus.HostOnline)
            throw new IOException("@" + hostName + " no está en directo");
        LiveConnectionData.Response conn;
        try {
            conn = http.fetchLiveConnectionData(new LiveConnectionData.Request(room.getRoomId()));
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
        StringBuilder url = new StringBuilder(conn.getWebsocketUrl().toString());
        String query = conn.getWebsocketUrl().getRawQuery();
        for (Map.Entry<String, String> p : conn.getWebcastResponse().getRouteParamsMap().entrySet()) {
            String k = URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8);
            if (query != null && ("&" + query).contains("&" + k + "=")) continue;
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(k).append('=')
               .append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
        }
        WebSocket.Builder b = HttpClient.newHttpClient().newWebSocketBuilder();
        if (!conn.getWebsocketCookies().isEmpty()) b.header("Cookie", conn.getWebsocketCookies());
        try {
            socket = b.buildAsync(URI.create(url.toString()), new Listener()).join();
        } catch (RuntimeException e) {
            throw new IOException("push server: " + (e.getCause() != null ? e.getCause() : e), e);
        }
        return room;
    }

    public void disconnect() {
        closed = true;
        WebSocket ws = socket;
        if (ws != null) ws.abort();
    }

    private void ended(String reason) {
        if (closed) return;
        closed = true;
        onDisconnected.accept(reason);
    }

    private void handle(String frame) {
        JsonObject m = JsonParser.parseString(frame).getAsJsonObject();
        switch (m.get("type").getAsString()) {
            case "comment" -> {
                JsonObject u = m.getAsJsonObject("user");
                List<String> badges = new ArrayList<>();
                JsonArray arr = u.getAsJsonArray("badges");
                if (arr != null) arr.forEach(e -> badges.add(e.getAsString()));
                onComment.accept(new Comment(m.get("msgId").getAsString(), u.get("userId").getAsString(),
                        u.get("uniqueId").getAsString(), u.get("nickname").getAsString(),
                        m.get("comment").getAsString(), badges, m.get("timestamp").getAsLong()));
            }
            case "roomUser" -> onViewers.accept(m.get("viewerCount").getAsInt());
            case "liveEnd" -> ended("el directo terminó");
            default -> {}
        }
    }

    private final class Listener implements WebSocket.Listener {
        private final StringBuilder buf = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            buf.append(data);
            if (last) {
                String frame = buf.toString();
                buf.setLength(0);
                try {
                    handle(frame);
                } catch (RuntimeException e) {
                    System.err.println("[TikTokLiveClient] frame not understood: " + frame);
                }
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            ended("conexión cerrada (" + code + (reason.isEmpty() ? "" : " " + reason) + ")");
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            ended(String.valueOf(error));
        }
    }
}
