/*
 * Drives the chat overlay through the Console host: each test dispatches messages to
 * ChatMessageDispatcher.INSTANCE, then reads the drawn frame as text lines and checks what shows.
 * Blocked words, mentions, scrolling, per-platform backgrounds, profiles, duplicates, per-user
 * throttling and hype notices are covered. Settings are changed on the live config object between
 * frames, so several checks show that filters run when the frame is drawn, not when a message is
 * queued. reset() must run before each test because the config, the message queue and
 * OverlayScrollState are shared static state.
 */
package com.telsanix.render;

import static org.junit.jupiter.api.Assertions.*;

import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.config.ProfileManager;
import com.telsanix.config.TelsaNixConfig;
import com.telsanix.model.MessageSegment;
import com.telsanix.model.MessageType;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.model.UserProfile;
import com.telsanix.screen.MainConfigScreen;
import com.telsanix.util.ModInfo;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Console;

public class ChatOverlayTest {
    /**
     * Builds a plain chat message with a random id and a single text segment. Its timestamp is one
     * second in the past.
     */
    public static UnifiedChatMessage msg(Platform p, String author, String text) {
        return new UnifiedChatMessage(UUID.randomUUID().toString(), p, System.currentTimeMillis() - 1000,
                new UserProfile(author, author, "", 0xFF00FF00), text,
                List.of(new MessageSegment.TextSegment(text)), List.of(), MessageType.CHAT);
    }

    /** Fresh overlay settings (saved and loaded, so overlayFor sees them) and an empty queue. */
    public static TelsaNixConfig reset() {
        // The host is booted before the config is read, so ConfigManager.get() returns the config
        // of the running host.
        Console.boot();
        TelsaNixConfig cfg = ConfigManager.get();
        cfg.overlay = new OverlayConfig();
        cfg.platformOverrides.clear();
        cfg.blockedWords.clear();
        cfg.blockedUsers.clear();
        ConfigManager.saveNow();
        ConfigManager.load();
        ChatMessageDispatcher.INSTANCE.getQueue().clear();
        OverlayScrollState.reset();
        // The config is fetched again, not cfg returned, since load() may leave a different object
        // behind ConfigManager.get().
        return ConfigManager.get();
    }

    @BeforeEach
    void setUp() {
        reset();
        // The joined player's name is what the mention checks below match against.
        Console.run("join Steve");
    }

    @Test
    void dispatchedMessageShowsOnTheHudUntilHiddenOrBlocked() {
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.TWITCH, "ana", "hola steve"));
        // An empty command just advances the host and returns its output, which includes the sound
        // the dispatch queued.
        assertTrue(Console.run("").contains("[sound] minecraft:block.note_block.bell 0.6"));
        String frame = Console.run("frame");
        assertTrue(frame.contains("\"ana\""), frame);
        assertTrue(frame.contains("\"hola steve\""), frame);

        // The word is added in upper case and still hides a lower-case "spam", so the block list
        // match ignores case. The earlier line stays on screen.
        ConfigManager.get().blockedWords.add("SPAM");
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.TWITCH, "bot", "compra spam"));
        assertFalse(Console.run("frame").contains("compra"));

        // Hiding the overlay removes even the line that was already shown.
        ConfigManager.get().overlay.visible = false;
        assertFalse(Console.run("frame").contains("hola steve"));
    }

    @Test
    void onlyMentionsShowsLinesNamingThePlayer() {
        ConfigManager.get().overlay.onlyMentions = true;
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.KICK, "ana", "buenas a todos"));
        // "STEVE" matches the joined player despite the case, so this line is treated as a
        // mention.
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.KICK, "leo", "STEVE mira esto"));
        String frame = Console.run("frame");
        assertFalse(frame.contains("buenas"), frame);
        assertTrue(frame.contains("STEVE mira esto"), frame);
    }

    @Test
    void scrollOffsetIsClampedAndMovesTheWindow() {
        ConfigManager.get().overlay.maxMessages = 2;
        for (int i = 1; i <= 5; i++) ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.YOUTUBE, "u", "linea" + i));
        // With five lines and a window of two, scrolling by 10 stops at 3. That leaves the two
        // oldest lines, linea1 and linea2, in view.
        OverlayScrollState.scrollBy(10, 3);
        assertEquals(3, OverlayScrollState.offset());
        String frame = Console.run("frame");
        assertTrue(frame.contains("linea1") && frame.contains("linea2") && !frame.contains("linea3"), frame);
        // Scrolling back past the start clamps at 0, which brings the newest line back into view.
        OverlayScrollState.scrollBy(-7, 3);
        assertEquals(0, OverlayScrollState.offset());
        assertTrue(Console.run("frame").contains("linea5"));
    }

    @Test
    void platformOverrideSetsThatPlatformsBackground() {
        OverlayConfig kick = new OverlayConfig();
        kick.opacity = 0.5f;
        // At opacity 0.5 the Kick row is expected to fill with alpha 0x80 and the colour 0x112233.
        kick.backgroundColor = 0x112233;
        OverlayConfig tiktok = new OverlayConfig();
        // With the background turned off, the TikTok row draws no fill, so only Kick and Twitch
        // add a fill line.
        tiktok.backgroundEnabled = false;
        ConfigManager.get().platformOverrides.put("kick", kick);
        ConfigManager.get().platformOverrides.put("tiktok", tiktok);
        ConfigManager.get().overlay.theme = OverlayConfig.OverlayTheme.CUSTOM;
        // Saved and loaded so the overrides are picked up the way reset() describes.
        ConfigManager.saveNow();
        ConfigManager.load();

        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.KICK, "k", "desde kick"));
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.TIKTOK, "t", "desde tiktok"));
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.TWITCH, "w", "desde twitch"));
        List<String> fills = Console.run("frame").lines().filter(l -> l.startsWith("fill")).toList();
        assertTrue(fills.stream().anyMatch(l -> l.endsWith("#80112233")), fills.toString());
        // Twitch has no override, so its row uses the base background.
        assertTrue(fills.stream().anyMatch(l -> l.endsWith("#A6000000")), fills.toString());
        assertEquals(2 + 4, fills.size(), fills.toString()); // two row backgrounds + the border
    }

    /**
     * Draws one frame and keeps only its fill commands.
     */
    private static List<String> fills() {
        return Console.run("frame").lines().filter(l -> l.startsWith("fill")).toList();
    }

    @Test
    void resetAndProfileActivationReachTheRows() {
        OverlayConfig qsmp = new OverlayConfig();
        qsmp.theme = OverlayConfig.OverlayTheme.QSMP;
        ConfigManager.get().overlayProfiles.put("qsmp", qsmp);
        ConfigManager.get().overlay.theme = OverlayConfig.OverlayTheme.QSMP;
        ConfigManager.saveNow();
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.TWITCH, "ana", "hola"));
        assertTrue(fills().getFirst().endsWith("#A61A0A2E"));

        // Marks the notes as seen before opening the menu, as MainMenuTest also does.
        ConfigManager.get().lastSeenWhatsNewVersion = ModInfo.version();
        Minecraft.getInstance().gui.setScreen(new MainConfigScreen(null));
        // The ↻ button in the menu brings the overlay back to the fill the rows had after reset().
        Console.run("click ↻");
        Minecraft.getInstance().gui.setScreen(null);
        assertTrue(fills().getFirst().endsWith("#A6000000"), fills().toString());

        // Activating the stored profile brings its theme back to the rows without another
        // dispatch.
        ProfileManager.activate("qsmp");
        assertTrue(fills().getFirst().endsWith("#A61A0A2E"), fills().toString());
        // The default profile and an empty profile map are restored so later tests start from the
        // base settings.
        ProfileManager.activate("default");
        ConfigManager.get().overlayProfiles.clear();
    }

    @Test
    void mentionBarDuplicatesUserThrottleAndHypeFollowTheirSettings() {
        OverlayConfig o = ConfigManager.get().overlay;
        o.maxMessages = 20;
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.TWITCH, "ana", "hola steve"));
        // A line naming the player gets a fill in this colour while highlightMentions is on.
        assertTrue(fills().stream().anyMatch(l -> l.endsWith("#FFFFD700")));
        o.highlightMentions = false;
        assertFalse(fills().stream().anyMatch(l -> l.endsWith("#FFFFD700")));

        for (int i = 0; i < 5; i++) ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.TWITCH, "leo", "gg ez"));
        // Of five identical lines, three are drawn under the default duplicate window. Splitting
        // on the quoted text counts its occurrences, since n matches give n + 1 parts.
        assertEquals(3, Console.run("frame").split("\"gg ez\"", -1).length - 1);
        o.duplicateThresholdSec = 0;
        // A threshold of 0 shows all five lines that were already queued, so the duplicate check
        // runs when the frame is drawn.
        assertEquals(5, Console.run("frame").split("\"gg ez\"", -1).length - 1);

        o.userThrottleMax = 2;
        for (int i = 1; i <= 3; i++) ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.KICK, "caro", "linea" + i));
        String frame = Console.run("frame");
        // With a cap of 2 per user, the third line from the same author is held back. A cap of 0
        // then shows it.
        assertTrue(frame.contains("linea2") && !frame.contains("linea3"), frame);
        o.userThrottleMax = 0;
        assertTrue(Console.run("frame").contains("linea3"));

        o.hypeThresholdPerMin = 5;
        String chat = "";
        // Each message is followed by one tick, so the hype check sees ten messages at a limit of
        // 5 per minute.
        for (int i = 0; i < 10; i++) {
            ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.YOUTUBE, "u" + i, "hype"));
            chat += Console.run("tick");
        }
        // The notice appears once for the whole burst, not once per message over the limit.
        assertEquals(1, chat.split("Pico de hype", -1).length - 1, chat);
        o.hypeThresholdPerMin = 0;
        // One dispatch with the check off lets the next message over the limit announce the spike
        // again.
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.YOUTUBE, "u", "calma"));
        o.hypeThresholdPerMin = 5;
        ChatMessageDispatcher.INSTANCE.dispatch(msg(Platform.YOUTUBE, "u", "otra vez"));
        assertTrue(Console.run("tick").contains("Pico de hype"));
    }
}
