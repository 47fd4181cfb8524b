/*
 * Sends chat messages through ChatMessageDispatcher and checks what reaches TtsUtil by reading the
 * files its WAV mode leaves behind. TtsUtil.process writes tts-NNNN.txt with the line's text and
 * then starts espeak-ng to write tts-NNNN.wav, using the first number that has no WAV yet.
 * spoken(n) waits for the n-th WAV and collects the texts in order, so the test compares which
 * lines were read and in what order. File times measure the pause between lines.
 */
package com.telsanix.chat;

import static org.junit.jupiter.api.Assertions.*;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.model.ChatBadge;
import com.telsanix.model.MessageSegment;
import com.telsanix.model.MessageType;
import com.telsanix.model.Platform;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.model.UserProfile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Console;

/** What the dispatcher hands to the TTS; espeak-ng writes each line read to the WAV folder. */
class TtsReadingTest {
    private static final Path DIR = Path.of("target", "tts-reading");

    @BeforeEach
    void setUp() throws Exception {
        Console.boot();
        Console.run("join Steve");
        // Points telsanix.ttsWavDir at DIR, the folder that spoken() and the pause check read.
        System.setProperty("telsanix.ttsWavDir", DIR.toString());
        Files.createDirectories(DIR);
        // The folder is emptied so that numbering starts again at tts-0001. TtsUtil takes the
        // first number with no WAV file, so leftover files would shift every name.
        for (File f : DIR.toFile().listFiles()) f.delete();
    }

    private static void say(Platform p, String author, String text, String... badges) {
        // Id, time and profile values are fixed. Each badge string is passed as both of
        // ChatBadge's first two arguments.
        ChatMessageDispatcher.INSTANCE.dispatch(new UnifiedChatMessage("id", p, 0, new UserProfile(author, author, "", -1),
                text, List.of(new MessageSegment.TextSegment(text)),
                Arrays.stream(badges).map(b -> new ChatBadge(b, b, "", -1)).toList(), MessageType.CHAT));
    }

    /** Texts of the first n lines read, once the n-th has reached the engine. */
    private static List<String> spoken(int n) throws Exception {
        Path last = DIR.resolve(String.format("tts-%04d.wav", n));
        // Gives up after 15 seconds without failing, so the assertion on the returned list reports
        // whatever was read.
        for (long until = System.currentTimeMillis() + 15_000; !Files.exists(last) && System.currentTimeMillis() < until; )
            Thread.sleep(50);
        List<String> texts = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            Path t = DIR.resolve(String.format("tts-%04d.txt", i));
            // Missing text files are skipped, so too few lines show up as an assertion mismatch
            // instead of an exception.
            if (Files.exists(t)) texts.add(Files.readString(t));
        }
        return texts;
    }

    @Test
    void readsPerPlatformModePermissionsAndBlockedWords() throws Exception {
        OverlayConfig o = ConfigManager.get().overlay;
        // With ttsGapSeconds at 0, the worker never sleeps between lines while spoken(4) waits.
        o.ttsEnabled = true; o.ttsCommandEnabled = true; o.ttsReadAuthor = true; o.ttsGapSeconds = 0;
        o.ttsAllowAll = false; o.ttsAllowMod = true; o.ttsAllowVip = false; o.ttsAllowSub = false;
        o.ttsAllowedUsers = List.of("Amigo");
        o.ttsBlockedWords = List.of("feo");
        // The later messages use the modes as 0 off, 1 only !tts, 2 mentions of the player joined
        // in setUp, and 3 all chat. TikTok therefore ignores even a moderator's !tts.
        o.ttsModeTwitch = 1; o.ttsModeYoutube = 2; o.ttsModeKick = 3; o.ttsModeTiktok = 0;
        ConfigManager.saveNow();

        say(Platform.TWITCH, "Mod", "!tts hola", "moderator");
        say(Platform.TWITCH, "Pepe", "!tts hola");               // not permitted
        say(Platform.TWITCH, "Pepe", "!tts hola", "vip");        // VIPs not allowed
        say(Platform.TWITCH, "amigo", "!tts que tal");           // in ttsAllowedUsers
        say(Platform.TWITCH, "Jefe", "!tts eres FEO", "broadcaster"); // blocked word
        say(Platform.TWITCH, "Pepe", "hola steve");              // mode 1: only !tts
        say(Platform.TIKTOK, "Mod", "!tts hola", "moderator");   // mode 0: off
        say(Platform.YOUTUBE, "Pepe", "hola Steve");             // mode 2: mentions
        say(Platform.YOUTUBE, "Pepe", "buenas");
        say(Platform.KICK, "Pepe", "buenas a todos");            // mode 3: all chat

        // Four of the ten messages are read: the moderator, the listed user matched without regard
        // to case, the YouTube mention and the Kick message. Each drops its !tts prefix and starts
        // with the author and " dice: " because ttsReadAuthor is on. "FEO" is blocked by "feo",
        // again without regard to case.
        assertEquals(List.of("Mod dice: hola", "amigo dice: que tal", "Pepe dice: hola Steve",
                "Pepe dice: buenas a todos"), spoken(4));
    }

    @Test
    void waitsTheGapAfterEachLine() throws Exception {
        OverlayConfig o = ConfigManager.get().overlay;
        // ttsReadAuthor is off here, so the expected texts are just the command arguments.
        o.ttsCommandEnabled = true; o.ttsAllowAll = true; o.ttsModeTwitch = 1; o.ttsGapSeconds = 1;
        o.ttsReadAuthor = false; o.ttsBlockedWords = List.of();
        ConfigManager.saveNow();

        say(Platform.TWITCH, "Pepe", "!tts uno");
        say(Platform.TWITCH, "Pepe", "!tts dos");

        assertEquals(List.of("uno", "dos"), spoken(2));
        // Measured from the last write of the first WAV, when espeak-ng finished line one, to the
        // second text file, which is written just before line two's process starts. A 1-second gap
        // must therefore show as at least 900 ms, leaving 100 ms for file-time resolution.
        long pause = DIR.resolve("tts-0002.txt").toFile().lastModified() - DIR.resolve("tts-0001.wav").toFile().lastModified();
        assertTrue(pause >= 900, "pause " + pause + " ms");
    }
}
