package com.telsanix.platform;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.TelsaNixConfig;
import com.telsanix.model.Platform;
import com.telsanix.platform.kick.KickChatConnection;
import com.telsanix.platform.tiktok.TikTokChatConnection;
import com.telsanix.platform.twitch.TwitchChatConnection;
import com.telsanix.platform.youtube.YouTubeChatConnection;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Opens and drops the chat connection of each enabled platform. */
public final class PlatformManager {
    public static final PlatformManager INSTANCE = new PlatformManager();

    private final Map<Platform, ChatConnection> connections = new EnumMap<>(Platform.class);

    private PlatformManager() {}

    public synchronized boolean isConnected(Platform p) {
        ChatConnection c = connections.get(p);
        return c != null && c.isConnected();
    }

    public synchronized boolean isConnecting(Platform p) {
        ChatConnection c = connections.get(p);
        return c != null && c.isConnecting();
    }

    /** Drops the platform's connection and, if the platform is enabled, opens a new one. */
    public synchronized void reconnect(Platform p) {
        ChatConnection old = connections.remove(p);
        if (old != null) old.disconnect();
        if (!enabled(p)) return;
        ChatConnection c = create(p);
        if (c == null) return;
        connections.put(p, c);
        c.connect();
    }

    /** Reconnects every platform: the start uses it to open the enabled ones. */
    public void reload() {
        for (Platform p : Platform.values()) reconnect(p);
    }

    /** Sends the line to every connection that can send; returns the platforms that took it (empty: none could). */
    public synchronized List<Platform> send(String text) {
        List<Platform> sent = new ArrayList<>();
        connections.forEach((p, c) -> { if (c.send(text)) sent.add(p); });
        return sent;
    }

    /** The connected platform's viewer count (asked outside the lock: it may block); negative = unknown. */
    public int viewerCount(Platform p) {
        ChatConnection c;
        synchronized (this) {
            c = connections.get(p);
        }
        return c != null && c.isConnected() ? c.viewerCount() : -1;
    }

    private static ChatConnection create(Platform p) {
        return switch (p) {
            case TWITCH -> new TwitchChatConnection();
            case YOUTUBE -> new YouTubeChatConnection();
            case KICK -> new KickChatConnection();
            case TIKTOK -> new TikTokChatConnection();
        };
    }

    private static boolean enabled(Platform p) {
        TelsaNixConfig cfg = ConfigManager.get();
        return switch (p) {
            case TWITCH -> cfg.twitch.enabled;
            case YOUTUBE -> cfg.youtube.enabled;
            case KICK -> cfg.kick.enabled;
            case TIKTOK -> cfg.tiktok.enabled;
        };
    }
}
