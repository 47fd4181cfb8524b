package com.telsanix.update;

import com.telsanix.config.ConfigManager;
import com.telsanix.util.ModInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The "what's new" notes shipped with the mod (assets/telsanix/whats_new.txt) and whether they were seen. */
public final class WhatsNewLoader {
    private static final String NOTES = "/assets/telsanix/whats_new.txt";

    private WhatsNewLoader() {}

    /** True while this version's notes have not been closed (lastSeenWhatsNewVersion is another version). */
    public static boolean hasUnseenUpdate() {
        return !ModInfo.version().equals(ConfigManager.get().lastSeenWhatsNewVersion);
    }

    /** The notes, one entry a line. */
    public static List<String> notes() {
        try (InputStream in = WhatsNewLoader.class.getResourceAsStream(NOTES)) {
            if (in == null) return List.of();
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
