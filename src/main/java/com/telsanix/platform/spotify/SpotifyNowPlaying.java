/*
 * Keeps the title and artist of the track Spotify reports as playing, for the HUD to draw. start
 * launches a single daemon thread that calls poll while the music widget is enabled and then
 * sleeps pollIntervalSec. poll renews the access token through SpotifyOAuthFlow shortly before it
 * expires, fetches the currently-playing track and writes artist and then title. render reads
 * title once and draws only when it is set, so a null title means there is nothing to show.
 */
package com.telsanix.platform.spotify;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.config.SpotifyConfig;
import com.telsanix.render.MusicWidgetRenderer;
import com.telsanix.util.HttpUtil;
import com.telsanix.util.JsonUtil;
import com.telsanix.util.ModLogger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Polls Spotify's currently-playing track every music.pollIntervalSec while the music widget is on
 * and Spotify is connected, renewing the access token when it expires; the HUD's music widget
 * draws what it found.
 */
public final class SpotifyNowPlaying {
    private static final String NOW_PLAYING_URL = "https://api.spotify.com/v1/me/player/currently-playing";

    /**
     * Written by the polling thread and read by render; null hides the widget.
     */
    private static volatile String title;
    private static volatile String artist;
    /**
     * Guarded by the synchronized start, so repeated calls never create a second poller.
     */
    private static Thread thread;

    private SpotifyNowPlaying() {}

    public static synchronized void start() {
        if (thread != null) return;
        thread = new Thread(() -> {
            while (true) {
                try {
                    OverlayConfig.MusicWidgetConfig music = ConfigManager.get().overlay.music;
                    if (music.enabled) poll();
                    // The interval is re-read on every round and held to at least 1 s, so 0
                    // becomes 1000 ms; the loop sleeps even while the widget is off.
                    Thread.sleep(Math.max(1, music.pollIntervalSec) * 1000L);
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    ModLogger.warn("[Spotify] now playing falló: {}", e.toString());
                }
            }
        }, "telsanix-spotify");
        thread.setDaemon(true);
        thread.start();
    }

    /** One request; nothing playing, not connected or an error all clear the track. */
    public static void poll() {
        SpotifyConfig cfg = ConfigManager.get().spotify;
        if (cfg.refreshToken.isBlank() && cfg.accessToken.isBlank()) {
            title = null;
            return;
        }
        // Refreshes 10 s ahead of expiresAtMs; the next line reads the config again so it uses the
        // renewed token.
        if (System.currentTimeMillis() >= cfg.expiresAtMs - 10_000) SpotifyOAuthFlow.refresh();
        String body = HttpUtil.get(NOW_PLAYING_URL, 5, "Authorization", "Bearer " + ConfigManager.get().spotify.accessToken);
        // A null or empty body clears the track, for example when nothing is playing.
        if (body == null || body.isBlank()) {
            title = null;
            return;
        }
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        JsonObject item = o.has("item") && o.get("item").isJsonObject() ? o.getAsJsonObject("item") : null;
        // A missing or false is_playing, or an item that is not an object, clears the track.
        if (!o.has("is_playing") || !o.get("is_playing").getAsBoolean() || item == null) {
            title = null;
            return;
        }
        List<String> names = new ArrayList<>();
        JsonArray artists = item.has("artists") ? item.getAsJsonArray("artists") : new JsonArray();
        artists.forEach(a -> names.add(JsonUtil.getString(a.getAsJsonObject(), "name", "")));
        // Artist names are joined in order, so ["A", "B"] gives "A, B"; artist is written before
        // title.
        artist = String.join(", ", names);
        title = JsonUtil.getString(item, "name", "");
    }

    /** HUD element: the music widget while a track plays. */
    public static void render(GuiGraphicsExtractor ctx, DeltaTracker tickCounter) {
        OverlayConfig.MusicWidgetConfig music = ConfigManager.get().overlay.music;
        String t = title;
        // Draws only when the widget is enabled and a title is set.
        if (music.enabled && t != null) MusicWidgetRenderer.renderSnapshot(ctx, music, t, artist);
    }
}
