/*
 * Checks that the TTS screen lists the installed espeak-ng voices and speaks with the chosen one.
 * The telsanix.ttsWavDir property sends each spoken line to a .txt and .wav pair in
 * target/tts-screen. awaitSpoken polls those files until a line's text matches and its WAV has
 * real audio. The property must be set and the directory emptied before the host boots, so that
 * only this run's files are read.
 */
package com.telsanix.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.telsanix.config.ConfigManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.host.Console;

class TtsConfigScreenTest {
    private static final Path DIR = Path.of("target", "tts-screen");

    /** Waits until a line with this text has been written to a WAV by espeak-ng. */
    private static void awaitSpoken(String text) throws Exception {
        // Polls every 50 ms for up to 15 seconds. A match needs the .txt to hold exactly the text
        // and its .wav to be over 1000 bytes, which shows that audio was written.
        for (long until = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < until; Thread.sleep(50)) {
            for (File f : DIR.toFile().listFiles((d, n) -> n.endsWith(".txt"))) {
                File wav = new File(f.getPath().replace(".txt", ".wav"));
                if (Files.readString(f.toPath()).equals(text) && wav.length() > 1000) return;
            }
        }
        fail("not spoken: " + text);
    }

    @Test
    void listsInstalledVoicesAndSpeaksWithTheChosenOne() throws Exception {
        System.setProperty("telsanix.ttsWavDir", DIR.toString());
        Files.createDirectories(DIR);
        for (File f : DIR.toFile().listFiles()) f.delete();
        Console.boot();
        // An empty voice and no gap between lines, saved so the screen and the speaker start from
        // them.
        ConfigManager.get().overlay.ttsVoice = "";
        ConfigManager.get().overlay.ttsGapSeconds = 0;
        ConfigManager.saveNow();
        Minecraft.getInstance().gui.setScreen(new TtsConfigScreen(null));

        Matcher count = Pattern.compile("(\\d+) voces").matcher("");
        // Each pass adds a wait and a frame to the text searched, until "N voces" appears or 10
        // seconds pass.
        for (long until = System.currentTimeMillis() + 10_000; !count.find() && System.currentTimeMillis() < until; )
            count.reset(Console.run("wait 50") + Console.run("frame"));
        assertTrue(Integer.parseInt(count.group(1)) > 1, count.group());

        Console.run("click ◀");   // wraps to the last installed voice
        String voice = ConfigManager.get().overlay.ttsVoice;
        // The chosen name must be a real voice id, neither blank nor containing an underscore.
        assertFalse(voice.isBlank() || voice.contains("_"), voice);
        // Choosing a voice speaks its own name.
        awaitSpoken("Esta es la voz " + voice);

        Console.run("click Probar voz");
        awaitSpoken("Hola, esta es la voz seleccionada");
    }
}
