package com.telsanix.util;

import com.telsanix.TelsaNixConstants;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Text-to-speech with the system's engine: SAPI5 voices through PowerShell on Windows, the espeak-ng
 * program elsewhere. One background worker speaks the queued lines in order, one process per line with
 * the overlay's voice, volume, rate and pitch of that moment, and waits ttsGapSeconds after each line.
 * With the setting TelsaNixConstants.ttsWavDir(), espeak-ng writes each line to tts-NNNN.wav there
 * (and its text to tts-NNNN.txt) instead of playing it.
 */
public final class TtsUtil {
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    // Constant scripts: the text and settings reach PowerShell only through environment variables.
    private static final String PS_SPEAK = "Add-Type -AssemblyName System.Speech;"
            + " $s = New-Object System.Speech.Synthesis.SpeechSynthesizer;"
            + " if ($env:TTS_VOICE) { $s.SelectVoice($env:TTS_VOICE) };"
            + " $s.Volume = [int]$env:TTS_VOLUME; $s.Rate = [int]$env:TTS_RATE;"
            + " $t = [System.Security.SecurityElement]::Escape($env:TTS_TEXT);"
            + " $s.SpeakSsml(\"<speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis' xml:lang='\""
            + " + $s.Voice.Culture.Name + \"'><prosody pitch='\" + $env:TTS_PITCH + \"%'>\" + $t + '</prosody></speak>')";
    private static final String PS_VOICES = "Add-Type -AssemblyName System.Speech;"
            + " [Console]::OutputEncoding = [Text.Encoding]::UTF8;"
            + " (New-Object System.Speech.Synthesis.SpeechSynthesizer).GetInstalledVoices()"
            + " | Where-Object Enabled | ForEach-Object { $_.VoiceInfo.Name }";

    private record Line(String text, long stops) {}

    private static final LinkedBlockingQueue<Line> QUEUE = new LinkedBlockingQueue<>();
    private static long stops;        // stop() count: lines queued before the latest stop are dropped
    private static Process current;
    private static Thread worker;

    private TtsUtil() {}

    /** Queues a line; safe from any thread. */
    public static synchronized void speak(String text) {
        if (text == null || text.isBlank()) return;
        if (worker == null) {
            worker = new Thread(TtsUtil::work, "telsanix-tts");
            worker.setDaemon(true);
            worker.start();
        }
        QUEUE.add(new Line(text.strip(), stops));
    }

    /** Stops the line being spoken and empties the queue. */
    public static synchronized void stop() {
        stops++;
        QUEUE.clear();
        skipCurrent();
    }

    /** Ends the line being spoken; the worker goes on with the next one. */
    public static synchronized void skipCurrent() {
        if (current != null) current.destroyForcibly();
    }

    /**
     * Voice or pitch changed. Every line starts its own process with the settings of that moment, so
     * only the one still speaking with the old settings is ended.
     */
    public static void resetProcess() {
        skipCurrent();
    }

    /** Names of the installed voices, as speak() takes them in ttsVoice; empty if the engine is missing. */
    public static List<String> listInstalledVoices() {
        try {
            Process p = new ProcessBuilder(WINDOWS ? powershell(PS_VOICES) : List.of("espeak-ng", "--voices"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            List<String> names = new ArrayList<>();
            for (String row : out.split("\\R")) {
                String[] cols = row.trim().split("\\s+");
                if (WINDOWS) {
                    if (!row.isBlank()) names.add(row.trim());   // one name a line
                } else if (cols.length >= 5 && cols[0].matches("\\d+")) {
                    // "Pty Language Age/Gender VoiceName File (Other Languages)"; '_' stands for a space
                    names.add(cols[3].replace('_', ' '));
                }
            }
            return names;
        } catch (IOException e) {
            ModLogger.warn("TTS: no se pudieron listar las voces: {}", e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return List.of();
    }

    private static void work() {
        while (true) {
            try {
                Line line = QUEUE.take();
                Process p;
                synchronized (TtsUtil.class) {
                    if (line.stops() != stops) continue;
                    p = current = process(line.text()).start();
                }
                p.getOutputStream().close();   // powershell waits on an open stdin before it exits
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
                int code = p.waitFor();
                synchronized (TtsUtil.class) {
                    current = null;
                }
                if (code != 0 && !out.isEmpty()) ModLogger.warn("TTS: el motor terminó con código {}: {}", code, out);
                int gap = ConfigManager.get().overlay.ttsGapSeconds;
                if (gap > 0) Thread.sleep(gap * 1000L);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                ModLogger.warn("TTS: no se pudo iniciar el motor de voz: {}", e.getMessage());
            }
        }
    }

    private static ProcessBuilder process(String text) throws IOException {
        OverlayConfig o = ConfigManager.get().overlay;
        String voice = o.ttsVoice == null ? "" : o.ttsVoice.trim();
        if (WINDOWS) {
            ProcessBuilder pb = new ProcessBuilder(powershell(PS_SPEAK)).redirectErrorStream(true);
            Map<String, String> env = pb.environment();
            env.put("TTS_TEXT", text);
            env.put("TTS_VOICE", voice);
            env.put("TTS_VOLUME", String.valueOf(o.ttsVolume));
            env.put("TTS_RATE", String.valueOf(o.ttsRate));
            env.put("TTS_PITCH", String.format(Locale.ROOT, "%+d", o.ttsPitch * 5));
            return pb;
        }
        List<String> cmd = new ArrayList<>(List.of("espeak-ng"));
        if (!voice.isEmpty()) cmd.addAll(List.of("-v", voice));
        cmd.addAll(List.of("-a", String.valueOf(o.ttsVolume * 2),                               // 0-100 → 0-200
                "-s", String.valueOf(Math.round(175 * Math.pow(2, o.ttsRate / 10.0))),         // words/min, 175 = normal
                "-p", String.valueOf(50 + o.ttsPitch * 49 / 10)));                            // -10..10 → 1..99
        String dir = TelsaNixConstants.ttsWavDir();
        if (!dir.isEmpty()) {
            Path d = Files.createDirectories(Path.of(dir));
            int n = 1;
            while (Files.exists(d.resolve(String.format(Locale.ROOT, "tts-%04d.wav", n)))) n++;
            String name = String.format(Locale.ROOT, "tts-%04d", n);
            Files.writeString(d.resolve(name + ".txt"), text);
            cmd.addAll(List.of("-w", d.resolve(name + ".wav").toString()));
        }
        cmd.addAll(List.of("--", text));  // "--": a line starting with '-' is text, not an option
        return new ProcessBuilder(cmd).redirectErrorStream(true);
    }

    private static List<String> powershell(String script) {
        // -EncodedCommand (Base64 of UTF-16LE) keeps the script's quotes intact on the command line
        return List.of("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand",
                Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE)));
    }
}
