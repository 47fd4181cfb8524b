/*
 * Checks ProfileManager's named overlay profiles: name validation, create, rename, delete and
 * duplicate rules, switching the active profile, and JSON export and import. Each test starts from
 * an empty profile map with "default" active and a fresh live overlay, and all of it lives in
 * ConfigManager's static config.
 */
package com.telsanix.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Console;

class ProfileManagerTest {

    /**
     * The map is emptied, yet names() still reports "default", so the active name is listed even
     * when it has no stored entry.
     */
    @BeforeEach
    void fresh() {
        Console.boot();
        ConfigManager.get().overlayProfiles.clear();
        ConfigManager.get().activeProfile = "default";
        ConfigManager.get().overlay = new OverlayConfig();
    }

    @AfterEach
    void flush() { ConfigManager.load(); } // writes a pending save now, so no later test's file is overwritten

    @Test
    void namesAreValidatedAndDeleteRefusesTheLastAndTheActive() {
        assertEquals(List.of("default"), ProfileManager.names());
        // validateName, delete and rename return null on success and an error message otherwise.
        assertNotNull(ProfileManager.delete("default"));           // the only one
        assertNotNull(ProfileManager.validateName("   ", null));
        // 33 characters is over the length limit; blank names and a case-insensitive clash with an
        // existing name ("DEFAULT") fail too.
        assertNotNull(ProfileManager.validateName("x".repeat(33), null));
        assertNotNull(ProfileManager.validateName("DEFAULT", null));
        // The second argument is the name being renamed, so changing only the case of a profile's
        // own name is allowed.
        assertNull(ProfileManager.validateName("Default", "default")); // renaming to itself
        assertEquals("no", ProfileManager.create("no"));
        // create trims the name and returns the stored form, and returns null for a
        // case-insensitive clash such as "stream".
        assertEquals("Stream", ProfileManager.create(" Stream "));
        assertNull(ProfileManager.create("stream"));

        assertNotNull(ProfileManager.delete("default"));           // the active one
        assertNotNull(ProfileManager.rename("Stream", "default"));
        // Renaming the active profile keeps it active under the new name.
        assertNull(ProfileManager.rename("default", "Casa"));
        assertEquals("Casa", ProfileManager.activeName());
        // Names are sorted ignoring case: "Casa", "no", "Stream".
        assertEquals(List.of("Casa", "no", "Stream"), ProfileManager.names());
        assertNull(ProfileManager.delete("Stream"));
        // Each duplicate gets the first free suffix: " (copia)", then " (copia 2)".
        assertEquals("no (copia)", ProfileManager.duplicate("no"));
        assertEquals("no (copia 2)", ProfileManager.duplicate("no"));
    }

    @Test
    void activateSwapsCopiesAndKeepsTheLeftProfilesEdits() {
        ProfileManager.create("B");
        // The edit goes straight to the live overlay; activating another profile must store it
        // back under "default" first.
        ConfigManager.get().overlay.maxMessages = 42;      // edit of the active "default"
        ProfileManager.activate("B");
        OverlayConfig live = ConfigManager.get().overlay;
        assertEquals("B", ProfileManager.activeName());
        // The new profile "B" holds its own value of 6, not the 42 edited into the live overlay.
        assertEquals(6, live.maxMessages);
        // The live overlay is a copy of the stored profile, so editing it leaves the stored one
        // unchanged until the next switch.
        assertNotSame(ConfigManager.get().overlayProfiles.get("B"), live);
        live.scale = 2.0f;
        assertEquals(1.0f, ConfigManager.get().overlayProfiles.get("B").scale); // stored one untouched
        assertEquals(42, ProfileManager.peek("default").maxMessages);
        ProfileManager.activate("default");
        assertEquals(42, ConfigManager.get().overlay.maxMessages);
        // Switching away from "B" stored its live scale edit.
        assertEquals(2.0f, ProfileManager.peek("B").scale);
    }

    @Test
    void importTakesAnExportAndRejectsBadJson() {
        ConfigManager.get().overlay.width = 512;
        // Exporting the active profile reflects the live overlay, width 512 included.
        String json = ProfileManager.exportJson("default");
        assertEquals("importado", ProfileManager.importJson(json, "importado"));
        // The second import clashes with "importado" and gets the suffix " 2".
        assertEquals("importado 2", ProfileManager.importJson(json, "importado"));
        assertEquals(512, ProfileManager.peek("importado 2").width);
        // Malformed JSON, an array, a string, the null literal and a field of the wrong type each
        // yield null and add no profile, so only three names remain.
        for (String bad : List.of("{not json", "[1, 2]", "\"text\"", "null", "{\"width\": \"wide\"}"))
            assertNull(ProfileManager.importJson(bad, "x"), bad);
        assertEquals(3, ProfileManager.names().size());
    }
}
