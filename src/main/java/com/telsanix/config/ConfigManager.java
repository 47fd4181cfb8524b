package com.telsanix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.model.Platform;
import com.telsanix.util.ModLogger;
import com.telsanix.util.SecretsCodec;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds the single live config and persists it to config/telsanix/config.json. Secret fields stay
 * plaintext in memory and are encrypted only in the written file. Writes are debounced onto one
 * daemon thread.
 */
public class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH =
            FabricLoader.getInstance().getConfigDir().resolve("telsanix").resolve("config.json");

    /**
     * Swapped as a whole by load(), and volatile so other threads see the new object. A reference
     * a caller keeps goes stale after a reload, so read it through get() each time.
     */
    private static volatile TelsaNixConfig instance = new TelsaNixConfig();
    /**
     * Set as a write starts and again after it succeeds. The watcher ignores file events within
     * 500 ms of it, so the mod's own saves do not trigger a reload.
     */
    private static volatile long lastSaveMs = 0L;
    /**
     * One thread means queued saves never overlap each other. It is a daemon thread, so it cannot
     * keep the game process alive.
     */
    private static final ScheduledExecutorService SAVE_EXEC =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "telsanix-config-saver");
                t.setDaemon(true);
                return t;
            });
    // Debounce: cada nuevo save cancela el save pendiente que aún no se ejecutó.
    private static ScheduledFuture<?> pendingSave = null;
    /** Held by each write, so a saveNow() and a debounced save never write the file at once. */
    private static final Object WRITE_LOCK = new Object();

    // Cache del overlay efectivo por plataforma. Se vacía en load() y en cada save.
    private static final Map<Platform, OverlayConfig> platformOverrideCache = new ConcurrentHashMap<>();

    public static TelsaNixConfig get() {
        return instance;
    }

    /**
     * Flag para activar logging verboso de diagnóstico.
     * Por defecto OFF; se activa en config.json.
     */
    public static boolean debugLogging() {
        return instance != null && instance.debugLogging;
    }

    /**
     * Returns the overlay for one platform. With no override entry this is the shared base object
     * itself. With one, it is a copy of the base with five fields taken from the override. Results
     * stay cached until the next save or successful load (every edit of the overlay is saved).
     */
    public static OverlayConfig overlayFor(Platform platform) {
        OverlayConfig cached = platformOverrideCache.get(platform);
        if (cached != null) return cached;
        // Keys in platformOverrides must be the lowercase enum name. An entry under any other
        // spelling is never matched.
        OverlayConfig over = instance.platformOverrides != null
                ? instance.platformOverrides.get(platform.name().toLowerCase())
                : null;
        OverlayConfig result;
        if (over == null) {
            result = instance.overlay;
        } else {
            // The JSON round trip makes a deep copy, so writing the override fields never touches
            // the base overlay.
            OverlayConfig merged = GSON.fromJson(GSON.toJson(instance.overlay), OverlayConfig.class);
            // Only these five fields come from the override. Every other field in the entry is
            // ignored, and the base value is used instead.
            merged.backgroundColor = over.backgroundColor;
            merged.backgroundEnabled = over.backgroundEnabled;
            merged.opacity = over.opacity;
            merged.messageLifetimeMs = over.messageLifetimeMs;
            merged.messageFadeMs = over.messageFadeMs;
            result = merged;
        }
        platformOverrideCache.put(platform, result);
        return result;
    }

    /**
     * Reloads from disk. A missing file is created from the current in-memory state. An empty file
     * makes Gson return null, which leaves the current config untouched.
     */
    public static void load() {
        // Si hay un save debounced pendiente, ejecutarlo SINCRÓNICAMENTE
        // antes de reemplazar `instance`. De otro modo el doSave encolado
        // podría ejecutarse después de que carguemos from disk y sobrescribir
        // lo recién cargado con el estado anterior.
        flushPendingSaveIfAny();

        if (!Files.exists(CONFIG_PATH)) {
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            TelsaNixConfig loaded = GSON.fromJson(reader, TelsaNixConfig.class);
            if (loaded != null) {
                // Order matters. Defaults come first so validateConfig never sees a null overlay,
                // the loaded config is published only once complete, and the cache is cleared
                // last so overlayFor rebuilds from validated values.
                ensureDefaults(loaded);
                decryptSecrets(loaded);
                // Clamp/valida los valores por si el usuario editó el config a mano.
                validateConfig(loaded);
                instance = loaded;
                platformOverrideCache.clear();
            }
        } catch (Exception e) {
            // The config in memory stays as it was, so a later save() or saveNow() writes it, not
            // defaults, over the unreadable file.
            ModLogger.error("Failed to load TelsaNix config, keeping the current settings", e);
        }
    }

    /**
     * Calls less than 200 ms apart collapse into one write of the latest state. cancel(false) does
     * not stop a write that has already started.
     */
    public static synchronized void save() {
        platformOverrideCache.clear();
        // Cancelar el save debounced anterior si aún no se ejecutó.
        if (pendingSave != null) pendingSave.cancel(false);
        pendingSave = SAVE_EXEC.schedule(ConfigManager::doSave, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Fuerza un save sincrónico inmediato (sin debounce).
     */
    public static void saveNow() {
        platformOverrideCache.clear();
        // Writes on the caller's thread. A debounced save already queued is not cancelled and
        // still runs later.
        doSave();
    }

    /**
     * Flushea cualquier save pendiente SINCRÓNICAMENTE. Llamado desde
     * load() para evitar sobrescribir cambios recientes con un doSave tardío.
     */
    private static void flushPendingSaveIfAny() {
        boolean hadPending = false;
        // Only the cancel-and-clear runs under the lock. The write itself runs outside it, so a
        // concurrent save() is not held up by disk I/O.
        synchronized (ConfigManager.class) {
            if (pendingSave != null) {
                pendingSave.cancel(false);
                pendingSave = null;
                hadPending = true;
            }
        }
        if (hadPending) {
            doSave();
        }
    }

    /**
     * Serializes whatever instance is current when it runs. I/O failures are only logged, and the
     * caller is not told.
     */
    private static void doSave() {
        synchronized (WRITE_LOCK) {
            try {
                Files.createDirectories(CONFIG_PATH.getParent());
                // Los secretos se cifran sobre el árbol JSON serializado, no sobre la instancia.
                JsonObject tree = GSON.toJsonTree(instance).getAsJsonObject();
                // Because only the tree is encrypted, the live instance keeps plaintext secrets after
                // a save.
                encryptSecrets(tree);
                lastSaveMs = System.currentTimeMillis();
                try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                    GSON.toJson(tree, writer);
                }
                lastSaveMs = System.currentTimeMillis();
            } catch (IOException e) {
                ModLogger.error("Failed to save TelsaNix config", e);
            } finally {
                // Cleared after every attempt, success or not, so a later flush does not repeat this
                // write.
                synchronized (ConfigManager.class) {
                    pendingSave = null;
                }
            }
        }
    }

    /**
     * Names must match the Java field names Gson writes. This list must stay in step with
     * decryptSecrets, or a secret is written in one form and read back in the other.
     */
    private static void encryptSecrets(JsonObject root) {
        encryptField(root.getAsJsonObject("twitch"), "oauthToken");
        encryptField(root.getAsJsonObject("tiktok"), "sessionId");
        encryptField(root.getAsJsonObject("tiktok"), "ttTargetIdc");
        encryptField(root.getAsJsonObject("tiktok"), "apiKey");
        encryptField(root.getAsJsonObject("obs"), "password");
        encryptField(root.getAsJsonObject("streamlabs"), "token");
        encryptField(root.getAsJsonObject("streamElements"), "jwtToken");
        encryptField(root.getAsJsonObject("spotify"), "accessToken");
        encryptField(root.getAsJsonObject("spotify"), "refreshToken");
    }

    private static void encryptField(JsonObject obj, String field) {
        // Absent blocks (getAsJsonObject gives null), missing keys and JSON nulls are left as they
        // are.
        if (obj == null || !obj.has(field) || obj.get(field).isJsonNull()) return;
        String plain = obj.get(field).getAsString();
        obj.addProperty(field, SecretsCodec.encrypt(plain));
    }

    /**
     * Mirrors encryptSecrets field for field, applied to the freshly loaded object before
     * validation.
     */
    private static void decryptSecrets(TelsaNixConfig cfg) {
        if (cfg.twitch != null)
            cfg.twitch.oauthToken = SecretsCodec.decrypt(cfg.twitch.oauthToken);
        if (cfg.tiktok != null) {
            cfg.tiktok.sessionId = SecretsCodec.decrypt(cfg.tiktok.sessionId);
            cfg.tiktok.ttTargetIdc = SecretsCodec.decrypt(cfg.tiktok.ttTargetIdc);
            cfg.tiktok.apiKey = SecretsCodec.decrypt(cfg.tiktok.apiKey);
        }
        if (cfg.obs != null)
            cfg.obs.password = SecretsCodec.decrypt(cfg.obs.password);
        if (cfg.streamlabs != null)
            cfg.streamlabs.token = SecretsCodec.decrypt(cfg.streamlabs.token);
        if (cfg.streamElements != null)
            cfg.streamElements.jwtToken = SecretsCodec.decrypt(cfg.streamElements.jwtToken);
        if (cfg.spotify != null) {
            cfg.spotify.accessToken  = SecretsCodec.decrypt(cfg.spotify.accessToken);
            cfg.spotify.refreshToken = SecretsCodec.decrypt(cfg.spotify.refreshToken);
        }
    }

    /**
     * Watches the config directory on a daemon thread and reloads when config.json changes. Each
     * call starts another watcher thread.
     */
    public static void startHotReload() {
        Thread t = new Thread(() -> {
            try {
                Path parent = CONFIG_PATH.getParent();
                if (parent == null) return;
                Files.createDirectories(parent);
                // Momento de registro del watcher, para descartar eventos de
                // archivos modificados antes.
                long watcherRegisteredAt = System.currentTimeMillis();
                WatchService ws = parent.getFileSystem().newWatchService();
                // ENTRY_CREATE además de ENTRY_MODIFY: una escritura vía tmp + rename
                // dispara ENTRY_CREATE sobre el destino.
                parent.register(ws,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.ENTRY_CREATE);
                // Event contexts are names relative to the watched directory, so the match is on
                // the bare file name.
                String target = CONFIG_PATH.getFileName().toString();
                while (!Thread.currentThread().isInterrupted()) {
                    WatchKey key;
                    try {
                        key = ws.take();
                    } catch (InterruptedException ie) {
                        return;
                    }
                    for (WatchEvent<?> ev : key.pollEvents()) {
                        Object ctx = ev.context();
                        if (ctx == null || !target.equals(ctx.toString())) continue;
                        // Descartar eventos cuyo archivo es anterior al registro del watcher.
                        try {
                            // If the timestamp cannot be read, the event is still processed.
                            long fileModMs = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
                            if (fileModMs < watcherRegisteredAt) continue;
                        } catch (IOException ignored) {}
                        // Descartar si el mod acaba de guardar (ventana de 500ms)
                        if (System.currentTimeMillis() - lastSaveMs < 500) continue;
                        // One external write can raise several events, and each one that passes
                        // these checks triggers another reload.
                        ModLogger.info("[Config] Cambio externo detectado, recargando...");
                        load();
                        ChatMessageDispatcher.INSTANCE.reload();
                    }
                    // Without reset the key stops delivering further events.
                    key.reset();
                }
            } catch (Exception e) {
                // Any failure ends the thread. Hot reload stays off until startHotReload is called
                // again.
                ModLogger.warn("[Config] WatchService falló: {}", e.getMessage());
            }
        }, "telsanix-config-watcher");
        t.setDaemon(true);
        t.start();
    }

    // Clamp/valida valores de configuración del overlay y globales para
    // mantenerlos en un rango seguro tras editar config.json a mano.
    private static void validateConfig(TelsaNixConfig cfg) {
        // Applied on every successful load. For example, opacity 1.4 becomes 1.0, width 40 becomes
        // 80, and maxMessages 0 becomes 1.
        OverlayConfig o = cfg.overlay;
        o.opacity = clamp(o.opacity, 0f, 1f);
        o.scale = clamp(o.scale, 0.5f, 3.0f);
        o.textScale = clamp(o.textScale, 0.5f, 3.0f);
        o.maxMessages = clampI(o.maxMessages, 1, 200);
        o.width = clampI(o.width, 80, 1920);
        o.mentionVolume = clamp(o.mentionVolume, 0f, 1f);
        o.messageLifetimeMs = Math.max(0, o.messageLifetimeMs);
        o.messageFadeMs = Math.max(0, o.messageFadeMs);
        o.duplicateThresholdSec = Math.max(0, o.duplicateThresholdSec);
        o.duplicateMaxVisible = Math.max(0, o.duplicateMaxVisible);
        o.userThrottleMax = Math.max(0, o.userThrottleMax);
        // The throttle window never drops below 1 second.
        o.userThrottleWindowSec = Math.max(1, o.userThrottleWindowSec);
        // pitch y modes acotados a su rango
        o.ttsPitch = clampI(o.ttsPitch, -10, 10);
        o.ttsModeTwitch  = clampI(o.ttsModeTwitch,  0, 3);
        o.ttsModeYoutube = clampI(o.ttsModeYoutube, 0, 3);
        o.ttsModeKick    = clampI(o.ttsModeKick,    0, 3);
        o.ttsModeTiktok  = clampI(o.ttsModeTiktok,  0, 3);
        // 0 = desactivado; min útil 5/min (~1 mensaje cada 12s)
        o.hypeThresholdPerMin = o.hypeThresholdPerMin <= 0 ? 0 : clampI(o.hypeThresholdPerMin, 5, 2000);
        cfg.textureCacheTtlDays = clampI(cfg.textureCacheTtlDays, 1, 365);
        cfg.historyMultiplier = clampI(cfg.historyMultiplier, 1, 50);
        // Con enableHistory el multiplicador es el máximo del rango, 50
        if (cfg.enableHistory) {
            cfg.historyMultiplier = Math.max(cfg.historyMultiplier, 50);
        }
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int clampI(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Refills every block and collection that Gson left null. This happens with an explicit null
     * in config.json or an enum name Gson does not recognise. Missing keys already keep the field
     * initializers. Works on the given config, which load() publishes only afterwards.
     */
    private static void ensureDefaults(TelsaNixConfig cfg) {
        if (cfg.overlay == null) cfg.overlay = new OverlayConfig();
        if (cfg.twitch == null) cfg.twitch = new TwitchPlatformConfig();
        if (cfg.youtube == null) cfg.youtube = new YouTubePlatformConfig();
        if (cfg.kick == null) cfg.kick = new KickPlatformConfig();
        if (cfg.tiktok == null) cfg.tiktok = new TikTokPlatformConfig();
        if (cfg.specialUsers == null) cfg.specialUsers = new ArrayList<>();
        if (cfg.wantedUsers == null) cfg.wantedUsers = new ArrayList<>();
        if (cfg.teamUsers == null) cfg.teamUsers = new ArrayList<>();
        if (cfg.zeresGroup == null) cfg.zeresGroup = new SpecialGroup("Badge1", "");
        if (cfg.wantedGroup == null) cfg.wantedGroup = new SpecialGroup("Badge2", "");
        
        // A blank label is reset as well as a null one.
        if (cfg.zeresGroup.label == null || cfg.zeresGroup.label.isBlank()) cfg.zeresGroup.label = "Badge1";
        if (cfg.wantedGroup.label == null || cfg.wantedGroup.label.isBlank()) cfg.wantedGroup.label = "Badge2";
        
        if (cfg.zeresGroup.iconUrl == null) cfg.zeresGroup.iconUrl = "";
        if (cfg.wantedGroup.iconUrl == null) cfg.wantedGroup.iconUrl = "";
        if (cfg.kick.pusherAppKey == null || cfg.kick.pusherAppKey.isEmpty())
            cfg.kick.pusherAppKey = "PUSHER_APP_KEY_PLACEHOLDER";
        if (cfg.twitch.extraChannelNames == null)
            cfg.twitch.extraChannelNames = new ArrayList<>();
        // Migración: si ttsModOnly y ttsAllowAll están ambos en true, mapearlo a
        // "ttsAllowMod=true" para preservar la restricción mods-only en los
        // nuevos flags de rol.
        if (cfg.overlay.ttsModOnly && cfg.overlay.ttsAllowAll) {
            // The migration only touches the base overlay, not entries in overlayProfiles or
            // platformOverrides.
            cfg.overlay.ttsAllowAll = false;
            cfg.overlay.ttsAllowMod = true;
            cfg.overlay.ttsModOnly = false; // limpia el flag deprecated
        }
        if (cfg.overlay.ttsAllowedUsers == null)
            cfg.overlay.ttsAllowedUsers = new ArrayList<>();
        if (cfg.overlay.ttsBlockedWords == null)
            cfg.overlay.ttsBlockedWords = new ArrayList<>();
        if (cfg.blockedWords == null) cfg.blockedWords = new ArrayList<>();
        if (cfg.blockedUsers == null) cfg.blockedUsers = new ArrayList<>();
        if (cfg.overlayProfiles == null) cfg.overlayProfiles = new LinkedHashMap<>();
        if (cfg.activeProfile == null || cfg.activeProfile.isEmpty()) cfg.activeProfile = "default";
        if (cfg.platformOverrides == null) cfg.platformOverrides = new LinkedHashMap<>();
        if (cfg.usernameColorOverrides == null) cfg.usernameColorOverrides = new LinkedHashMap<>();
        if (cfg.obs == null) cfg.obs = new OBSConfig();
        if (cfg.streamlabs == null) cfg.streamlabs = new StreamlabsConfig();
        if (cfg.streamElements == null) cfg.streamElements = new StreamElementsConfig();
        if (cfg.lastSeenWhatsNewVersion == null) cfg.lastSeenWhatsNewVersion = "";
        // Music widget
        if (cfg.overlay.music == null) cfg.overlay.music = new OverlayConfig.MusicWidgetConfig();
        if (cfg.overlay.music.style == null) cfg.overlay.music.style = OverlayConfig.MusicWidgetConfig.Style.COMPACT;
        if (cfg.overlay.viewCounter == null) cfg.overlay.viewCounter = new OverlayConfig.ViewCounterWidgetConfig();
        // Spotify
        if (cfg.spotify == null) cfg.spotify = new SpotifyConfig();
        // Fields that might be null in old configs
        if (cfg.overlay.displayMode == null) cfg.overlay.displayMode = OverlayConfig.DisplayMode.FULL;
        if (cfg.overlay.theme == null) cfg.overlay.theme = OverlayConfig.OverlayTheme.DEFAULT;
        // An empty sound ID counts as unset and gets the default.
        if (cfg.overlay.mentionSoundId == null || cfg.overlay.mentionSoundId.isEmpty())
            cfg.overlay.mentionSoundId = "minecraft:block.note_block.bell";
        if (cfg.overlay.subSoundId == null || cfg.overlay.subSoundId.isEmpty())
            cfg.overlay.subSoundId = "minecraft:entity.player.levelup";
        if (cfg.overlay.donationSoundId == null || cfg.overlay.donationSoundId.isEmpty())
            cfg.overlay.donationSoundId = "minecraft:entity.experience_orb.pickup";
    }
}
