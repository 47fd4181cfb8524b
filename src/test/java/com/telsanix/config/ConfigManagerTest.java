/*
 * Exercises ConfigManager against the real config file under the Fabric config directory. The
 * tests cover saving, a watcher that reloads hand edits, secret fields stored encrypted but held
 * plain in memory, clamping and default refill on load, keeping the current settings when the file
 * does not parse, and per-platform overlay overrides. All tests share the one file and
 * ConfigManager's static state, so later tests write the file they need before calling load.
 */
package com.telsanix.config;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsanix.model.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import standin.host.Console;

class ConfigManagerTest {
    /**
     * The one config file every test reads and writes directly, to act like a user editing it by
     * hand.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("telsanix").resolve("config.json");

    /**
     * Parses the whole file as a JSON object; this throws if the top level is not an object.
     */
    private static JsonObject onDisk() throws Exception {
        return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
    }

    @Test
    void startWritesConfigAndPicksUpHandEdits() throws Exception {
        Console.boot();
        assertTrue(Files.exists(FILE));
        ConfigManager.get().twitch.oauthToken = "oauth:s3cret";
        ConfigManager.saveNow();
        Thread.sleep(700); // past the watcher's own-save window

        JsonObject root = onDisk();
        // The edit writes 500, and the reload below is expected to yield 200, so a value above the
        // allowed maximum is clamped on load rather than rejected.
        root.getAsJsonObject("overlay").addProperty("maxMessages", 500);
        Files.writeString(FILE, root.toString());

        // The watcher reloads on its own thread, so the test polls every 50 ms for up to 10 s
        // instead of asserting at once.
        long until = System.currentTimeMillis() + 10_000;
        while (ConfigManager.get().overlay.maxMessages != 200 && System.currentTimeMillis() < until) Thread.sleep(50);
        assertEquals(200, ConfigManager.get().overlay.maxMessages);
        // The token set before the hand edit survives the reload, so the file the watcher reread
        // still held it.
        assertEquals("oauth:s3cret", ConfigManager.get().twitch.oauthToken);
    }

    @Test
    void secretsAreEncryptedOnDiskAndPlainInMemory() throws Exception {
        ConfigManager.load();
        ConfigManager.get().tiktok.sessionId = "sid-123";
        ConfigManager.get().streamElements.jwtToken = "jwt.abc";
        ConfigManager.saveNow();

        // The raw text is checked, so neither secret may appear anywhere in the file, not just in
        // its own field.
        String text = Files.readString(FILE);
        assertFalse(text.contains("sid-123"));
        assertFalse(text.contains("jwt.abc"));
        assertEquals("sid-123", ConfigManager.get().tiktok.sessionId);

        // An unsaved in-memory change is dropped by load, which restores the value decrypted from
        // disk.
        ConfigManager.get().tiktok.sessionId = "changed";
        ConfigManager.load();
        assertEquals("sid-123", ConfigManager.get().tiktok.sessionId);
        assertEquals("jwt.abc", ConfigManager.get().streamElements.jwtToken);
    }

    @Test
    void loadClampsAndRefillsDefaults() throws Exception {
        Files.createDirectories(FILE.getParent());
        // Every field is invalid; the asserts below give each result: opacity 1.4 becomes 1.0,
        // width 40 becomes 80, maxMessages 0 becomes 1, ttsModeKick 9 becomes 3,
        // hypeThresholdPerMin 2 becomes 5, and historyMultiplier 2 becomes 50.
        Files.writeString(FILE, """
                {"overlay": {"opacity": 1.4, "width": 40, "maxMessages": 0, "theme": "NO_SUCH",
                             "ttsModeKick": 9, "hypeThresholdPerMin": 2, "mentionSoundId": ""},
                 "twitch": null, "kick": {"pusherAppKey": ""}, "historyMultiplier": 2,
                 "enableHistory": true, "obs": {"password": "plain-old"}}
                """);
        ConfigManager.load();
        TelsaNixConfig c = ConfigManager.get();
        assertEquals(1.0f, c.overlay.opacity);
        assertEquals(80, c.overlay.width);
        assertEquals(1, c.overlay.maxMessages);
        assertEquals(3, c.overlay.ttsModeKick);
        assertEquals(5, c.overlay.hypeThresholdPerMin);
        assertEquals(OverlayConfig.OverlayTheme.DEFAULT, c.overlay.theme);
        assertEquals("minecraft:block.note_block.bell", c.overlay.mentionSoundId);
        assertNotNull(c.twitch);
        assertEquals("PUSHER_APP_KEY_PLACEHOLDER", c.kick.pusherAppKey);
        assertEquals(50, c.historyMultiplier);
        assertEquals("plain-old", c.obs.password); // an old plaintext secret still loads
    }

    @Test
    void anUnreadableFileKeepsTheCurrentSettings() throws Exception {
        Files.createDirectories(FILE.getParent());
        // A valid file is loaded first so there are known settings to keep.
        Files.writeString(FILE, "{\"overlay\": {\"maxMessages\": 20}, \"twitch\": {\"channelName\": \"micanal\"}}");
        ConfigManager.load();
        // Malformed JSON (a double comma and no closing brace); the second load must leave the
        // settings from the first load in place.
        Files.writeString(FILE, "{\"overlay\": {\"maxMessages\": 20,, }");
        ConfigManager.load();
        assertEquals("micanal", ConfigManager.get().twitch.channelName);
        // Saving after the failed load writes the kept settings back, so the broken file is
        // replaced with maxMessages 20.
        ConfigManager.saveNow();
        assertEquals(20, onDisk().getAsJsonObject("overlay").get("maxMessages").getAsInt());
    }

    @Test
    void overlayForTakesOnlyTheFiveOverrideFields() throws Exception {
        Files.createDirectories(FILE.getParent());
        // The kick override also carries width 999, and the "YouTube" key is not in lower case;
        // the asserts below show that neither is applied.
        Files.writeString(FILE, """
                {"overlay": {"opacity": 0.5, "width": 300},
                 "platformOverrides": {"kick": {"opacity": 0.2, "backgroundColor": 16711680, "width": 999},
                                       "YouTube": {"opacity": 0.9}}}
                """);
        ConfigManager.load();
        OverlayConfig kick = ConfigManager.overlayFor(Platform.KICK);
        assertEquals(0.2f, kick.opacity);
        assertEquals(0xFF0000, kick.backgroundColor);
        // Width is not an override field, so it comes from the base overlay (300), not from the
        // 999 in the override.
        assertEquals(300, kick.width);
        // Building the kick overlay must not write its 0.2 opacity into the base overlay.
        assertEquals(0.5f, ConfigManager.get().overlay.opacity);
        // With no usable override the base overlay object itself is returned, not a copy.
        assertSame(ConfigManager.get().overlay, ConfigManager.overlayFor(Platform.YOUTUBE));
        assertSame(ConfigManager.get().overlay, ConfigManager.overlayFor(Platform.TWITCH));
    }
}
