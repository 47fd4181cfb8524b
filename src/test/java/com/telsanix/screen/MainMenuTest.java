/*
 * Checks the main configuration menu and the mod's keybinds in the Console host. Each menu button,
 * and one search result, must open its screen, which the frame names in its first line, "==
 * ScreenName". Keybinds are pressed with no screen open and handled on the next tick. Unbound
 * actions are bound through the host, then each is checked once. The last test starts the game in
 * a separate JVM to check the button added to the title screen.
 */
package com.telsanix.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.model.MessageType;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.model.UserProfile;
import com.telsanix.render.OverlayScrollState;
import com.telsanix.util.ModInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Console;

/** The main menu and the keybinds as the start registers them. */
class MainMenuTest {

    @BeforeAll
    static void boot() {
        Console.boot();
        Console.run("join Steve");
        // Marking the current version's notes as seen keeps the notes screen from taking over in
        // these tests.
        ConfigManager.get().lastSeenWhatsNewVersion = ModInfo.version();
    }

    /**
     * Opens a new menu each time, so each click starts from the menu and not from the last opened
     * screen.
     */
    private static String openMenuAndClick(String label) {
        Minecraft.getInstance().gui.setScreen(new MainConfigScreen(null));
        Console.run("click " + label);
        return Console.run("frame");
    }

    @Test
    void everyMenuButtonOpensItsScreen() {
        // A LinkedHashMap keeps the labels in a fixed order, so a failure names the same button on
        // each run.
        Map<String, String> buttons = new LinkedHashMap<>();
        buttons.put("Twitch [", "TwitchAuthScreen");
        buttons.put("YouTube [", "YouTubeAuthScreen");
        buttons.put("Kick [", "KickAuthScreen");
        buttons.put("TikTok [", "TikTokAuthScreen");
        buttons.put("Perfil:", "ProfilesScreen");
        buttons.put("Stats", "ChatStatsScreen");
        buttons.put("Historial", "HistoryScreen");
        buttons.put("Widgets", "WidgetsScreen");
        buttons.put("Badge1", "SpecialUsersScreen");
        buttons.put("Bloqueo", "BlocklistScreen");
        buttons.put("Equipo", "TeamUsersScreen");
        buttons.put("TTS", "TtsConfigScreen");
        buttons.put("Notificaciones", "NotificationsScreen");
        buttons.put("Colores de rol", "RoleColorsScreen");
        buttons.put("🔔", "AlertsBridgeScreen");
        buttons.put("🐞", "ReportBugScreen");
        buttons.forEach((label, screen) ->
                assertTrue(openMenuAndClick(label).startsWith("== " + screen), label + " → " + screen));
    }

    @Test
    void searchResultOpensItsScreen() {
        Minecraft.getInstance().gui.setScreen(new MainConfigScreen(null));
        // Focuses the search field, then clicks the row just below it after typing.
        Console.run("click 200 28");
        Console.run("type spotify");
        Console.run("click 200 44"); // the first result row
        assertTrue(Console.run("frame").startsWith("== SpotifyAuthScreen"));
        Console.run("esc");
        String menu = Console.run("frame");
        assertTrue(menu.startsWith("== MainConfigScreen"));
        // Coming back with Esc builds a new menu whose search field is empty.
        assertFalse(menu.contains("§fSpotify"), menu); // the new, empty field shows no old results
    }

    @Test
    void keybindsOpenTheMenuAndToggleTheOverlay() {
        Minecraft.getInstance().gui.setScreen(null);
        Console.run("key N");
        // Keys take effect on the next tick, so a tick runs before the frame is read.
        Console.run("tick");
        assertTrue(Console.run("frame").startsWith("== MainConfigScreen"));

        Minecraft.getInstance().gui.setScreen(null);
        boolean visible = ConfigManager.get().overlay.visible;
        // Two presses must flip visibility and then put back the starting value.
        Console.run("key M");
        Console.run("tick");
        assertEquals(!visible, ConfigManager.get().overlay.visible);
        Console.run("key M");
        Console.run("tick");
        assertEquals(visible, ConfigManager.get().overlay.visible);
    }

    /**
     * Closes any screen first so the key reaches the game and not a screen, then runs a tick and
     * returns the frame.
     */
    private static String pressAlone(String key) {
        Minecraft.getInstance().gui.setScreen(null);
        Console.run("key " + key);
        Console.run("tick");
        return Console.run("frame");
    }

    @Test
    void unboundKeybindsWorkOnceBound() {
        for (String[] b : new String[][] {{"toggle_only_mentions", "O"}, {"toggle_compact", "C"}, {"open_history", "H"},
                {"open_filter", "F"}, {"open_chat_send", "J"}, {"clear_overlay", "K"}, {"scroll_up", "U"}}) {
            // A successful bind prints nothing.
            assertEquals("", Console.run("bind telsanix.keybind." + b[0] + " " + b[1]));
        }
        OverlayConfig o = ConfigManager.get().overlay;
        boolean mentions = o.onlyMentions;
        pressAlone("O");
        assertEquals(!mentions, o.onlyMentions);
        // Mentions-only is turned off again so the later overlay checks see every line.
        o.onlyMentions = false;
        OverlayConfig.DisplayMode mode = o.displayMode;
        pressAlone("C");
        assertNotEquals(mode, o.displayMode);
        assertTrue(pressAlone("H").startsWith("== HistoryScreen"));
        assertTrue(pressAlone("F").startsWith("== FilterInputScreen"));
        assertTrue(pressAlone("J").startsWith("== ChatSendScreen"));

        o.maxMessages = 6;
        for (int i = 0; i < 10; i++) {
            ChatMessageDispatcher.INSTANCE.dispatch(new UnifiedChatMessage("k" + i, Platform.TWITCH, System.currentTimeMillis(),
                    new UserProfile("u", "Ana", "", -1), "linea " + i, List.of(), List.of(), MessageType.CHAT));
        }
        // With 10 lines and a window of 6, one press of U moves the offset to 3.
        pressAlone("U");
        assertEquals(3, OverlayScrollState.offset());
        pressAlone("K");
        assertEquals(0, OverlayScrollState.offset());
        // The clear key empties the queue and also resets the scroll offset.
        assertTrue(ChatMessageDispatcher.INSTANCE.getQueue().snapshot().isEmpty());
    }

    /** In the host as the README starts it: the real Mixin adds the title screen's button. */
    @Test
    void titleScreenButtonOpensTheMenu() throws Exception {
        // A fresh temporary game directory keeps this run apart from the shared config used by the
        // other tests.
        Path game = Files.createTempDirectory("telsanix-title");
        // Starts the same Java and class path with MixinLauncher as its main class, so the mixin
        // is applied at load time. Its stderr is thrown away.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.gameDir=" + game, "-cp", System.getProperty("java.class.path"), "standin.launch.MixinLauncher")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Commands go to the child's stdin. Closing the writer after "quit" ends its input.
        try (var in = p.outputWriter()) {
            in.write("click 465 237\nframe\nquit\n");
        }
        String out = new String(p.getInputStream().readAllBytes());
        // Fails if the child has not exited within 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // The button sits at (454, 226) and is 22 pixels square, so the click at (465, 237) hits
        // its centre: 454 + 11 and 226 + 11.
        assertTrue(out.contains("widget Button \"\" 454 226 22 22"), out);
        assertTrue(out.contains("== WhatsNewScreen"), out);
    }
}
