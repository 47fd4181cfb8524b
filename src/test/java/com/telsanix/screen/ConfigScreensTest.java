/*
 * Opens each configuration screen in the Console host, drives it with clicks, typing and keys, and
 * reads the result back from the frame or from config.json. Saves can land on disk after the
 * click, so onDisk polls the parsed file until a predicate holds or five seconds pass. The
 * @AfterEach load() writes any pending save before the next test, so one test's edits cannot
 * overwrite the file another test is checking. Coordinates in click commands are screen pixels.
 */
package com.telsanix.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.update.WhatsNewLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.host.Console;

/** The config screens driven through the host stand-in, checked in their frames and in config.json. */
class ConfigScreensTest {
    /**
     * Where ConfigManager writes the config, under the loader's config directory.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("telsanix").resolve("config.json");

    /**
     * The host is booted before the screen is shown, so the screen opens on a running game.
     */
    private static void open(Screen s) {
        Console.boot();
        Minecraft.getInstance().gui.setScreen(s);
    }

    /**
     * Runs the commands in order and joins their outputs, so one call can both act and read the
     * frame.
     */
    private static String run(String... cmds) {
        StringBuilder out = new StringBuilder();
        for (String c : cmds) out.append(Console.run(c));
        return out.toString();
    }

    /** Waits until config.json on disk satisfies the check. */
    private static void onDisk(Predicate<JsonObject> check) throws Exception {
        long until = System.currentTimeMillis() + 5_000;
        while (true) {
            try {
                // A failed read or parse is ignored and retried 50 ms later. The last file
                // contents go into the failure message.
                if (check.test(JsonParser.parseString(Files.readString(FILE)).getAsJsonObject())) return;
            } catch (RuntimeException ignored) { } // a file being written
            if (System.currentTimeMillis() > until) fail("config.json: " + Files.readString(FILE));
            Thread.sleep(50);
        }
    }

    @AfterEach
    void flush() { ConfigManager.load(); } // writes a pending save now, so no later test's file is overwritten

    @Test
    void specialAndTeamUsersAreAddedRemovedAndSaved() throws Exception {
        Console.boot();
        ConfigManager.get().wantedUsers.clear();
        ConfigManager.get().teamUsers.clear();
        ConfigManager.get().wantedGroup.iconUrl = "";
        open(new SpecialUsersScreen(null, "wanted"));
        // "ALICE" repeats "Alice" apart from case and is not added again, so two users are listed.
        // The field can be submitted with ENTER or with the + button.
        run("click usuario", "type Alice", "key ENTER", "type bob", "click +", "type ALICE", "key ENTER",
                "click icono", "type https://example.com/i.png");
        assertTrue(run("frame").contains("USUARIOS (2)"));
        // Removes Alice, so only bob is left in the saved array.
        run("click 380 125"); // Alice's X
        run("click Volver");
        onDisk(j -> j.getAsJsonArray("wantedUsers").toString().equals("[{\"name\":\"bob\"}]")
                && j.getAsJsonObject("wantedGroup").get("iconUrl").getAsString().equals("https://example.com/i.png"));

        open(new TeamUsersScreen(null));
        run("click usuario", "type Carol", "key ENTER");
        // The team screen saves on each add, before the screen is left.
        onDisk(j -> j.getAsJsonArray("teamUsers").size() == 1);
        // Removing the one entry and leaving with Esc saves an empty list.
        run("click 380 91", "esc");
        onDisk(j -> j.getAsJsonArray("teamUsers").isEmpty());
    }

    @Test
    void blocklistAddsRemovesAndLeavesTypingAlone() throws Exception {
        Console.boot();
        ConfigManager.get().blockedWords.clear();
        ConfigManager.get().blockedUsers.clear();
        open(new BlocklistScreen(null));
        // Words and users are stored in lower case, as the expected file shows ("Scam" becomes
        // "scam").
        run("click palabra", "type spam", "key ENTER", "type Scam", "click +W", "click usuario", "type Troll", "key ENTER");
        // With a word selected, BACKSPACE only edits the focused user field and leaves the
        // selected word in place.
        run("click 110 70", "click usuario", "type ab", "key BACKSPACE"); // "spam" selected, typing in the user field
        assertTrue(run("frame").contains("value=\"a\""));
        run("click 220 72", "esc"); // spam's X
        onDisk(j -> j.getAsJsonArray("blockedWords").toString().equals("[\"scam\"]")
                && j.getAsJsonArray("blockedUsers").toString().equals("[\"troll\"]"));
    }

    @Test
    void helpScreenShowsItsHintAndFooter() {
        open(new AyudaScreen(null));
        String frame = run("frame");
        assertTrue(frame.contains("Reasigna desde Opciones"), frame);
        assertTrue(frame.contains("Esc volver"), frame);
    }

    @Test
    void notificationsToggleAndPreviewTheirSounds() throws Exception {
        Console.boot();
        ConfigManager.get().overlay = new OverlayConfig();
        open(new NotificationsScreen(null));
        // Turns off donation notices and the mention sound, and sets the volume slider to its
        // middle, 0.5.
        run("click Avisos de donación", "click Mención:", "click 240 183"); // slider at its middle
        assertTrue(run("click ▶").contains("[sound] minecraft:block.note_block.bell 0.5"));
        assertTrue(run("click 377 131").contains("[sound] minecraft:entity.player.levelup 1.0")); // as the chat plays it
        // Replacing the last character with "!" makes the donation sound id invalid.
        run("click ID Donación", "key BACKSPACE", "type !");
        String out = run("click 377 155", "frame");
        // An invalid id plays nothing and shows an error instead.
        assertFalse(out.contains("[sound]"));
        assertTrue(out.contains("ID de sonido inválido"));
        run("click Guardar");
        // The invalid text is not saved, so the saved donation id is experience_orb.pickup.
        onDisk(j -> {
            JsonObject o = j.getAsJsonObject("overlay");
            return !o.get("notifyDonations").getAsBoolean() && !o.get("mentionSound").getAsBoolean()
                    && o.get("mentionVolume").getAsFloat() == 0.5f
                    && o.get("donationSoundId").getAsString().equals("minecraft:entity.experience_orb.pickup");
        });
    }

    @Test
    void roleColoursTakeHexAndFlags() throws Exception {
        Console.boot();
        ConfigManager.get().overlay = new OverlayConfig();
        open(new RoleColorsScreen(null));
        run("click Color VIP");
        // Six backspaces empty the colour field before a new value is typed.
        for (int i = 0; i < 6; i++) run("key BACKSPACE");
        assertTrue(run("type #00ff0", "frame").contains("\"#00ff0\" #FFFF5555")); // not a colour yet
        // The sixth digit makes the value a colour, and its swatch is filled with it. The two
        // clicks turn off the moderator role colour and highlightRoles.
        assertTrue(run("type 0", "click Moderador:", "click Colorear", "frame").contains("fill 292 153 308 169 #FF00FF00"));
        run("click Guardar");
        onDisk(j -> {
            JsonObject o = j.getAsJsonObject("overlay");
            return o.get("roleColorVip").getAsInt() == 0x00FF00 && !o.get("roleEnabledModerator").getAsBoolean()
                    && !o.get("highlightRoles").getAsBoolean();
        });
    }

    @Test
    void positionScreensDragStepSaveOrPutBack() throws Exception {
        Console.boot();
        ConfigManager.get().overlay = new OverlayConfig();
        open(new OverlayPositionScreen(null));
        // Drags the overlay to (120, 60), then clicks the + step button.
        run("drag 20 210 120 60", "click +");
        assertTrue(run("frame").contains("fill 120 50 440 91"));
        run("click Guardar");
        // Only Guardar writes the moved position.
        onDisk(j -> j.getAsJsonObject("overlay").get("x").getAsFloat() == 120 && j.getAsJsonObject("overlay").get("y").getAsFloat() == 50);

        open(new MusicPositionScreen(null));
        // Dragging moves the sample song line in the frame.
        assertTrue(run("drag 20 245 40 100", "frame").contains("text 37 100 \"§f♪ Canción de ejemplo — Artista\""));
        run("click Volver");
        // Leaving with Volver drops the drag, so music.y stays at 240.
        assertEquals(240, ConfigManager.get().overlay.music.y);
    }

    @Test
    void whatsNewShowsTheNotesOnceClosed() throws Exception {
        Console.boot();
        // An empty last-seen version makes any notes count as unseen.
        ConfigManager.get().lastSeenWhatsNewVersion = "";
        assertTrue(WhatsNewLoader.hasUnseenUpdate());
        open(new WhatsNewScreen(null));
        assertTrue(run("frame").contains("Perfiles de overlay"));
        run("click Entendido");
        // Entendido marks the notes as seen in memory and saves them to disk.
        assertFalse(WhatsNewLoader.hasUnseenUpdate());
        onDisk(j -> j.get("lastSeenWhatsNewVersion").getAsString().equals("1.0.0"));
    }
}
