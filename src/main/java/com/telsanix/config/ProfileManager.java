package com.telsanix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * Named overlay profiles in TelsaNixConfig.overlayProfiles. The live overlay is the active
 * profile's working copy: it is stored back under the active name before another is activated.
 * Mutators return null on success or an error text (create/duplicate/importJson: the new name).
 */
public final class ProfileManager {
    private static final Gson GSON = new Gson();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
    private static final int MAX_NAME = 32;

    private ProfileManager() {}

    /** The profile map, with the active profile present (a copy of the overlay on first use). */
    private static Map<String, OverlayConfig> profiles() {
        TelsaNixConfig c = ConfigManager.get();
        if (!c.overlayProfiles.containsKey(c.activeProfile)) c.overlayProfiles.put(c.activeProfile, copy(c.overlay));
        return c.overlayProfiles;
    }

    private static OverlayConfig copy(OverlayConfig o) {
        return GSON.fromJson(GSON.toJson(o), OverlayConfig.class);
    }

    public static List<String> names() { return new ArrayList<>(profiles().keySet()); }

    public static String activeName() { return ConfigManager.get().activeProfile; }

    /** The profile's settings; for the active one the live overlay. Null for an unknown name. */
    public static OverlayConfig peek(String name) {
        return name.equals(activeName()) ? ConfigManager.get().overlay : profiles().get(name);
    }

    public static String summary(OverlayConfig cfg) {
        return String.format("%s · %.1fx · %d msgs · %.0f%%",
                cfg.displayMode != null ? cfg.displayMode.name() : "FULL", cfg.scale, cfg.maxMessages, cfg.opacity * 100);
    }

    /** Null when the name can be used (except: a name that may be kept, e.g. the one being renamed). */
    public static String validateName(String name, String except) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) return "El nombre no puede estar vacío.";
        if (n.length() > MAX_NAME) return "Máximo " + MAX_NAME + " caracteres.";
        for (String other : profiles().keySet()) {
            if (other.equalsIgnoreCase(n) && !other.equals(except)) return "Ya existe un perfil con ese nombre.";
        }
        return null;
    }

    /** first, or the first nth(2), nth(3)... that no profile uses (any case). */
    private static String freeName(String first, IntFunction<String> nth) {
        String n = first;
        for (int i = 2; taken(n); i++) n = nth.apply(i);
        return n;
    }

    private static boolean taken(String n) {
        return profiles().keySet().stream().anyMatch(n::equalsIgnoreCase);
    }

    /** A new profile cloned from the active overlay; its name, or null if the name is not valid. */
    public static String create(String name) {
        if (validateName(name, null) != null) return null;
        String n = name.trim();
        profiles().put(n, copy(ConfigManager.get().overlay));
        ConfigManager.save();
        return n;
    }

    public static String rename(String from, String to) {
        Map<String, OverlayConfig> map = profiles();
        if (!map.containsKey(from)) return "No existe el perfil.";
        String err = validateName(to, from);
        if (err != null) return err;
        String n = to.trim();
        // Rebuilt so the renamed profile keeps its place in the list.
        Map<String, OverlayConfig> renamed = new LinkedHashMap<>();
        map.forEach((k, v) -> renamed.put(k.equals(from) ? n : k, v));
        TelsaNixConfig c = ConfigManager.get();
        c.overlayProfiles = renamed;
        if (from.equals(c.activeProfile)) c.activeProfile = n;
        ConfigManager.save();
        return null;
    }

    /** A copy named "&lt;name&gt; (copia)" (or "(copia N)"); its name, or null for an unknown profile. */
    public static String duplicate(String name) {
        OverlayConfig src = peek(name);
        if (src == null) return null;
        String n = freeName(name + " (copia)", i -> name + " (copia " + i + ")");
        profiles().put(n, copy(src));
        ConfigManager.save();
        return n;
    }

    public static String delete(String name) {
        Map<String, OverlayConfig> map = profiles();
        if (!map.containsKey(name)) return "No existe el perfil.";
        if (map.size() <= 1) return "No se puede borrar el único perfil.";
        if (name.equals(activeName())) return "No se puede borrar el perfil activo. Activa otro primero.";
        map.remove(name);
        ConfigManager.save();
        return null;
    }

    /** Stores the live overlay under the active name, then makes the overlay a copy of the profile. */
    public static void activate(String name) {
        Map<String, OverlayConfig> map = profiles();
        OverlayConfig target = map.get(name);
        if (target == null) return;
        TelsaNixConfig c = ConfigManager.get();
        map.put(c.activeProfile, copy(c.overlay));
        c.overlay = copy(target);
        c.activeProfile = name;
        ConfigManager.save();
    }

    public static String exportJson(String name) {
        OverlayConfig cfg = peek(name);
        return cfg == null ? null : PRETTY.toJson(cfg);
    }

    /** A new profile from an exported JSON object, named base (or "base N"); null if the JSON is not one. */
    public static String importJson(String json, String base) {
        OverlayConfig cfg;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) return null;
            cfg = GSON.fromJson(e, OverlayConfig.class);
        } catch (RuntimeException e) {
            return null;
        }
        String n = freeName(base, i -> base + " " + i);
        profiles().put(n, cfg);
        ConfigManager.save();
        return n;
    }
}
