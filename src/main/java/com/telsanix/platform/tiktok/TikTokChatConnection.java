/*
 * Reads a TikTok live's comments and viewer count through TikTokLiveClient and forwards the
 * comments to the shared dispatcher. open builds a client for the configured user with an
 * EulerStreamHttpAdapter carrying the API key and any session cookies, registers the comment,
 * viewer-count and disconnect callbacks, publishes the client, then connects. The client field
 * marks the current connection: close and dropped clear it, and callbacks or connect results from
 * a client that is no longer current are discarded. dropped also resets the viewer count and
 * schedules a retry.
 */
package com.telsanix.platform.tiktok;

import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.TikTokPlatformConfig;
import com.telsanix.model.ChatBadge;
import com.telsanix.model.MessageSegment;
import com.telsanix.model.MessageType;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.model.UserProfile;
import com.telsanix.platform.ChatConnection;
import com.telsanix.util.ModLogger;

import io.github.jwdeveloper.tiktok.TikTokLiveClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TikTok live chat through the TikTok live client, whose HTTP side is EulerStream
 * (EulerStreamHttpAdapter, with the session cookies); comments become messages and the room's
 * viewer count is kept. Reopens after a failure or the end of the live.
 */
public class TikTokChatConnection extends ChatConnection {
    private static final long RETRY_MS = 15_000;

    private volatile TikTokLiveClient client;
    /**
     * -1 means no count is known; it is reset on each drop.
     */
    private volatile int viewers = -1;

    @Override
    protected void close() {
        TikTokLiveClient c = client;
        // Cleared before disconnect so the disconnect callback finds client != c and dropped
        // schedules no retry.
        client = null;
        if (c != null) c.disconnect();
    }

    @Override public int viewerCount() { return viewers; }

    @Override
    protected void open() {
        if (stopped) return;
        TikTokPlatformConfig cfg = ConfigManager.get().tiktok;
        // Trimmed with every "@" removed, so "@name " becomes "name".
        String user = cfg.channelName == null ? "" : cfg.channelName.trim().replace("@", "");
        Map<String, String> cookies = new LinkedHashMap<>();
        // Each cookie is added only when configured; the LinkedHashMap keeps insertion order.
        if (cfg.sessionId != null && !cfg.sessionId.isBlank()) cookies.put("sessionid", cfg.sessionId.trim());
        if (cfg.ttTargetIdc != null && !cfg.ttTargetIdc.isBlank()) cookies.put("tt-target-idc", cfg.ttTargetIdc.trim());
        TikTokLiveClient c = new TikTokLiveClient(user,
                new EulerStreamHttpAdapter(cfg.apiKey == null ? "" : cfg.apiKey.trim(), user, cookies));
        c.onComment(TikTokChatConnection::dispatch)
         .onViewerCount(n -> viewers = n)
         .onDisconnected(why -> dropped(c, why));
        // Published before connect so a disconnect callback fired during connect matches this
        // client.
        client = c;
        try {
            c.connect();
            // A stop or a newer client that appeared during connect discards this one.
            if (stopped || client != c) { c.disconnect(); return; }
            connected = true;
            connecting = false;
            ModLogger.info("[TikTok] conectado al directo de @{}", user);
        } catch (Exception e) {
            // Any exception from connect goes through dropped, which retries if this client is
            // still current.
            dropped(c, e.getMessage());
        }
    }

    /** Unless we closed it, try again after a pause. */
    private void dropped(TikTokLiveClient c, String why) {
        if (stopped || client != c) return;
        client = null;
        viewers = -1;
        ModLogger.warn("[TikTok] {}; reintentando en {} s", why, RETRY_MS / 1000);
        retryAfter(RETRY_MS);
    }

    private static void dispatch(TikTokLiveClient.Comment c) {
        // Each badge name serves as both the badge id and its text.
        List<ChatBadge> badges = c.badges().stream().map(b -> new ChatBadge(b, b, "", -1)).toList();
        // The nickname falls back to uniqueId when it is empty; colour is always white.
        ChatMessageDispatcher.INSTANCE.dispatch(new UnifiedChatMessage(c.msgId(), Platform.TIKTOK, c.timestamp(),
                new UserProfile(c.userId(), c.nickname().isEmpty() ? c.uniqueId() : c.nickname(), "", 0xFFFFFFFF),
                c.text(), List.of(new MessageSegment.TextSegment(c.text())), badges, MessageType.CHAT));
    }
}
