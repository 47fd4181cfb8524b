package com.telsanix.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.telsanix.config.ConfigManager;
import com.telsanix.util.ModInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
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
        ConfigManager.get().lastSeenWhatsNewVersion = ModInfo.version();
    }

    private static String openMenuAndClick(String label) {
        Minecraft.getInstance().gui.setScreen(new MainConfigScreen(null));
        Console.run("click " + label);
        return Console.run("frame");
    }

    @Test
    void everyMenuButtonOpensItsScreen() {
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
        Console.run("click 200 28");
        Console.run("type spotify");
        Console.run("click 200 44"); // the first result row
        assertTrue(Console.run("frame").startsWith("== SpotifyAuthScreen"));
    }

    @Test
    void keybindsOpenTheMenuAndToggleTheOverlay() {
        Minecraft.getInstance().gui.setScreen(null);
        Console.run("key N");
        Console.run("tick");
        assertTrue(Console.run("frame").startsWith("== MainConfigScreen"));

        Minecraft.getInstance().gui.setScreen(null);
        boolean visible = ConfigManager.get().overlay.visible;
        Console.run("key M");
        Console.run("tick");
        assertEquals(!visible, ConfigManager.get().overlay.visible);
        Console.run("key M");
        Console.run("tick");
        assertEquals(visible, ConfigManager.get().overlay.visible);
    }

    /** In the host as the README starts it: the real Mixin adds the title screen's button. */
    @Test
    void titleScreenButtonOpensTheMenu() throws Exception {
        Path game = Files.createTempDirectory("telsanix-title");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.gameDir=" + game, "-cp", System.getProperty("java.class.path"), "standin.launch.MixinLauncher")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (var in = p.outputWriter()) {
            in.write("click 465 237\nframe\nquit\n");
        }
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("widget Button \"\" 454 226 22 22"), out);
        assertTrue(out.contains("== WhatsNewScreen"), out);
    }
}
