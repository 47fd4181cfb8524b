package com.telsanix.platform.twitch;

import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.TwitchPlatformConfig;
import com.telsanix.model.ChatBadge;
import com.telsanix.model.MessageSegment;
import com.telsanix.model.MessageType;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.model.UserProfile;
import com.telsanix.platform.ChatConnection;
import com.telsanix.util.ModLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Twitch chat over IRC on a websocket. Without a token it reads anonymously (justinfan); with one
 * it logs in as the token's user and can send. Joins channelName and extraChannelNames, turns each
 * PRIVMSG into a chat message and each (re)sub or gift USERNOTICE into a subscription line, and
 * reopens after a drop.
 */
public class TwitchChatConnection extends ChatConnection {
    private static final URI IRC_URI = URI.create("wss://irc-ws.chat.twitch.tv:443");
    private static final long RETRY_MS = 5000;
    private static final Set<String> SUB_NOTICES = Set.of("sub", "resub", "subgift", "submysterygift");

    private volatile WebSocket socket;
    private volatile boolean canSend;
    private volatile List<String> channels = List.of();

    @Override
    protected void close() {
        WebSocket ws = socket;
        socket = null;
        if (ws != null) ws.abort();
    }

    @Override
    public boolean send(String text) {
        WebSocket ws = socket;
        if (!canSend || !connected || ws == null || channels.isEmpty()) return false;
        return write(ws, "PRIVMSG #" + channels.get(0) + " :" + text);
    }

    @Override
    protected void open() {
        if (stopped) return;
        TwitchPlatformConfig cfg = ConfigManager.get().twitch;
        Set<String> names = new LinkedHashSet<>();
        names.add(cfg.channelName);
        if (cfg.extraChannelNames != null) names.addAll(cfg.extraChannelNames);
        List<String> joined = new ArrayList<>();
        for (String n : names) {
            String c = n == null ? "" : n.trim().replace("#", "").toLowerCase(Locale.ROOT);
            if (!c.isEmpty() && !joined.contains(c)) joined.add(c);
        }
        channels = joined;

        String token = cfg.oauthToken == null ? "" : cfg.oauthToken.trim();
        String login = TwitchAuthProvider.fetchLogin(token);
        canSend = !token.isEmpty() && login != null;
        if (!token.isEmpty() && login == null) ModLogger.warn("[Twitch] token no válido: chat en modo anónimo");
        try {
            WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(IRC_URI, new Listener()).join();
            if (stopped) { ws.abort(); return; }
            socket = ws;
            write(ws, "CAP REQ :twitch.tv/tags twitch.tv/commands");
            if (canSend) write(ws, "PASS " + (token.startsWith("oauth:") ? token : "oauth:" + token));
            write(ws, "NICK " + (canSend ? login.toLowerCase(Locale.ROOT)
                    : "justinfan" + ThreadLocalRandom.current().nextInt(10000, 100000)));
        } catch (RuntimeException e) {
            ModLogger.warn("[Twitch] no se pudo conectar: {}", e.toString());
            dropped(null);
        }
    }

    /** WebSocket allows one outstanding send, so lines go out one at a time. */
    private synchronized boolean write(WebSocket ws, String line) {
        try {
            ws.sendText(line + "\r\n", true).join();
            return true;
        } catch (RuntimeException e) {
            ModLogger.warn("[Twitch] envío fallido: {}", e.toString());
            return false;
        }
    }

    /** A closed or failed socket: unless we closed it, try again after a pause. */
    private void dropped(WebSocket ws) {
        if (stopped || (ws != null && ws != socket)) return;
        socket = null;
        ModLogger.warn("[Twitch] conexión perdida, reintentando en {} s", RETRY_MS / 1000);
        retryAfter(RETRY_MS);
    }

    private void handle(WebSocket ws, String line) {
        Map<String, String> tags = new HashMap<>();
        if (line.startsWith("@")) {
            int sp = line.indexOf(' ');
            for (String kv : line.substring(1, sp).split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0) tags.put(kv.substring(0, eq), unescape(kv.substring(eq + 1)));
            }
            line = line.substring(sp + 1);
        }
        String prefix = "";
        if (line.startsWith(":")) {
            int sp = line.indexOf(' ');
            prefix = line.substring(1, sp);
            line = line.substring(sp + 1);
        }
        int sp = line.indexOf(' ');
        String command = sp < 0 ? line : line.substring(0, sp);
        String params = sp < 0 ? "" : line.substring(sp + 1);
        switch (command) {
            case "PING" -> write(ws, "PONG " + params);
            case "001" -> {
                connected = true;
                connecting = false;
                for (String c : channels) write(ws, "JOIN #" + c);
                ModLogger.info("[Twitch] conectado ({}), canales {}", canSend ? "con token" : "anónimo", channels);
            }
            case "PRIVMSG" -> {
                int colon = params.indexOf(" :");
                if (colon >= 0) dispatch(tags, prefix, params.substring(colon + 2), MessageType.CHAT);
            }
            case "USERNOTICE" -> {
                if (!SUB_NOTICES.contains(tags.getOrDefault("msg-id", ""))) break;
                int colon = params.indexOf(" :");
                String text = tags.getOrDefault("system-msg", "") + (colon >= 0 ? " " + params.substring(colon + 2) : "");
                dispatch(tags, tags.getOrDefault("login", prefix), text.trim(), MessageType.SUBSCRIPTION);
            }
            case "NOTICE" -> ModLogger.warn("[Twitch] {}", params);
            case "RECONNECT" -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
            default -> {}
        }
    }

    private static void dispatch(Map<String, String> tags, String prefix, String text, MessageType type) {
        if (text.startsWith("\u0001ACTION ") && text.endsWith("\u0001")) text = text.substring(8, text.length() - 1);
        String login = prefix.contains("!") ? prefix.substring(0, prefix.indexOf('!')) : prefix;
        String display = tags.getOrDefault("display-name", "");
        if (display.isEmpty()) display = login;
        int color = 0xFFFFFFFF;
        String hex = tags.getOrDefault("color", "");
        if (hex.matches("#[0-9A-Fa-f]{6}")) color = 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
        List<ChatBadge> badges = new ArrayList<>();
        for (String b : tags.getOrDefault("badges", "").split(",")) {
            String id = b.contains("/") ? b.substring(0, b.indexOf('/')) : b;
            if (!id.isEmpty()) badges.add(new ChatBadge(id, id, "", -1));
        }
        long ts = System.currentTimeMillis();
        try {
            ts = Long.parseLong(tags.getOrDefault("tmi-sent-ts", ""));
        } catch (NumberFormatException ignored) {}
        ChatMessageDispatcher.INSTANCE.dispatch(new UnifiedChatMessage(
                tags.getOrDefault("id", UUID.randomUUID().toString()), Platform.TWITCH, ts,
                new UserProfile(tags.getOrDefault("user-id", login), display, "", color),
                text, List.of(new MessageSegment.TextSegment(text)), badges, type));
    }

    /** IRCv3 tag value escapes. */
    private static String unescape(String v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c != '\\' || i + 1 == v.length()) { sb.append(c); continue; }
            char n = v.charAt(++i);
            sb.append(switch (n) { case 's' -> ' '; case ':' -> ';'; case 'r' -> '\r'; case 'n' -> '\n'; default -> n; });
        }
        return sb.toString();
    }

    private final class Listener implements WebSocket.Listener {
        private final StringBuilder buf = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            buf.append(data);
            if (last) {
                String all = buf.toString();
                buf.setLength(0);
                for (String line : all.split("\r\n")) {
                    if (line.isEmpty()) continue;
                    try {
                        handle(ws, line);
                    } catch (RuntimeException e) {
                        ModLogger.warn("[Twitch] línea no entendida: {} ({})", line, e.toString());
                    }
                }
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            dropped(ws);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            dropped(ws);
        }
    }
}
