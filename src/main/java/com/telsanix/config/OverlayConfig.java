package com.telsanix.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are matched by name in config.json, so renaming one loses the stored value. Ranges noted
 * here are enforced only when ConfigManager loads the file.
 */
public class OverlayConfig {
    public float x = 10;
    public float y = 200;
    /**
     * Clamped to 80–1920 on load.
     */
    public int width = 320;
    /**
     * Clamped to 0–1 on load. This is one of the five fields a platform override replaces.
     */
    public float opacity = 0.65f;
    /**
     * Clamped to 1–200 on load.
     */
    public int maxMessages = 6;
    public boolean visible = true;
    /**
     * Clamped to 0.5–3.0 on load.
     */
    public float scale = 1.0f;

    public boolean showTwitch = true;
    public boolean showYoutube = true;
    public boolean showKick = true;
    public boolean showTiktok = true;
    /**
     * 0 is the default. Negative values are raised to 0 on load, and the value can be overridden
     * per platform together with messageFadeMs.
     */
    public int messageLifetimeMs = 0;
    public int messageFadeMs = 0;
    /** Slide-in + fade-in animation when a new message arrives. Default on. */
    public boolean messageSlideIn = true;
    /**
     * Stored as 0xRRGGBB with no alpha byte. It can be overridden per platform along with
     * backgroundEnabled.
     */
    public int backgroundColor = 0x000000;
    public boolean backgroundEnabled = true;

    /** Row layout density. */
    public enum DisplayMode { FULL, COMPACT, MINIMAL }
    /**
     * An unrecognised mode name loads as null and is reset to FULL.
     */
    public DisplayMode displayMode = DisplayMode.FULL;

    /** Scala globale del testo (independente dal panel scale). Range 0.5–3.0. */
    public float textScale = 1.0f;

    /** Preset colori overlay: colore di sfondo, testo e bordo. */
    public enum OverlayTheme {
        DEFAULT(0x000000, 0xFFFFFF, 0xFFFFFF),
        DARK_GLASS(0x0A0A0A, 0xE0E0E0, 0x88AABB),
        PREMIUM_GLASS(0x000000, 0xFFFFFF, 0x55AAFF),
        QSMP(0x1A0A2E, 0xFFD700, 0x9146FF),
        MINIMAL_WHITE(0xFFFFFF, 0x000000, 0x888888),
        HIGH_CONTRAST(0x000000, 0xFFFFFF, 0xFFFF00),
        /**
         * CUSTOM stays last. resolvedBg returns the user's color for it, and next() wraps from it
         * back to DEFAULT.
         */
        CUSTOM(0x000000, 0xFFFFFF, 0xFFFFFF);

        public final int bgColor;
        public final int textColor;
        public final int borderColor;

        OverlayTheme(int bgColor, int textColor, int borderColor) {
            this.bgColor = bgColor;
            this.textColor = textColor;
            this.borderColor = borderColor;
        }

        /** Tema successivo, ciclico. */
        public OverlayTheme next() {
            OverlayTheme[] vals = values();
            // With 7 constants, CUSTOM (ordinal 6) gives (6 + 1) % 7 = 0, which is DEFAULT.
            return vals[(ordinal() + 1) % vals.length];
        }

        /** CUSTOM usa il colore personalizzato, gli altri il proprio sfondo. */
        public int resolvedBg(int customColor) {
            // The argument is used only for CUSTOM.
            return this == CUSTOM ? customColor : bgColor;
        }
    }
    /**
     * An unrecognised theme name loads as null and is reset to DEFAULT.
     */
    public OverlayTheme theme = OverlayTheme.DEFAULT;

    /** If true, the message row whose MC username is mentioned in chat has a left accent bar. */
    public boolean highlightMentions = true;
    /** Show subscription and follow notifications in overlay. */
    public boolean notifySubscriptions = true;
    /** Show donation/bits notifications in overlay. */
    public boolean notifyDonations = true;
    /**
     * Threshold (in seconds) for duplicate message detection.
     * If a user sends the same text within this window, it's marked as spam.
     * Default: 5 seconds. Set to 0 to disable.
     */
    public int duplicateThresholdSec = 5;

    /**
     * Play a sound when a chatter mentions your Minecraft username. On by default.
     */
    public boolean mentionSound = true;
    /**
     * Volume for the mention sound [0.0 – 1.0].
     */
    public float mentionVolume = 0.6f;
    /**
     * Which sound to play when a chatter mentions your MC name.
     * Stores a SoundEvent ID like "minecraft:block.note_block.bell" or "minecraft:entity.player.levelup".
     * Default: "minecraft:block.note_block.bell"
     */
    public String mentionSoundId = "minecraft:block.note_block.bell";

    /** Which sound to play when a subscription/follow notification arrives. */
    public String subSoundId = "minecraft:entity.player.levelup";
    /** Which sound to play when a donation/bits notification arrives. */
    public String donationSoundId = "minecraft:entity.experience_orb.pickup";

    /** Play a sound for subscription and follow notifications. */
    public boolean subSound = true;
    /** Play a sound for donation and bits notifications. */
    public boolean donationSound = true;

    /** Carica le emote BTTV (BetterTTV) in chat. */
    public boolean enableBttv = true;
    /** Carica le emote FFZ (FrankerFaceZ) in chat. */
    public boolean enableFfz = true;
    /** Colora il nome utente in base al ruolo (broadcaster, mod, vip, subscriber). */
    public boolean highlightRoles = true;
    /**
     * Role name colors in 0xRRGGBB form, applied when highlightRoles is on.
     */
    public int roleColorBroadcaster  = 0xFF7043;
    public int roleColorModerator    = 0x004CAF50;
    public int roleColorVip          = 0xE91E63;
    public int roleColorSubscriber   = 0x009C27B0;

    // ── Per-role filtering ───────────────────────────────────────────────────
    public boolean roleEnabledBroadcaster = true;
    public boolean roleEnabledModerator   = true;
    public boolean roleEnabledVip        = true;
    public boolean roleEnabledSubscriber  = true;

    /** Se un messaggio identico (stesso autore + stesso testo) appare più di N volte
     *  nell'overlay visibile, mostra solo le prime N e nasconde i successivi. */
    public int duplicateMaxVisible = 3;

    /** Massimo di messaggi visibili per utente in una finestra di tempo.
     *  Se un utente supera N messaggi in M secondi, i messaggi successivi vengono soppressi. */
    public int userThrottleMax = 0;  // 0 = disabilitato
    /**
     * Never below 1 after load. The throttle stays off while userThrottleMax is 0.
     */
    public int userThrottleWindowSec = 10;

    // ── Accessibility & filtering ────────────────────────────────────────────
    /** Disable message slide-in animation (overrides messageSlideIn). */
    public boolean reduceMotion = false;
    /** Show only messages that mention your Minecraft username. */
    public boolean onlyMentions = false;
    /** Show only messages from team users. */
    public boolean onlyTeam = false;
    /** Show a stream preview thumbnail above the chat. */
    public boolean showStreamPreview = false;
    /** Width of the stream-preview thumbnail in pixels. */
    public int streamPreviewWidth = 160;

    // ── Text-to-Speech ──────────────────────────────────────────────────────
    public boolean ttsEnabled = false;
    /**
     * Permetti lettura TTS dei comandi !tts in chat (es. "!tts ciao mondo").
     * Default on.
     */
    public boolean ttsCommandEnabled = true;
    /**
     * Se true, il TTS legge anche il nome dell'autore del messaggio.
     */
    public boolean ttsReadAuthor = true;
    /**
     * @deprecated Sostituito da {@link #ttsAllowAll} + {@link #ttsAllowMod} +
     * {@link #ttsAllowVip} + {@link #ttsAllowSub}. Lasciato per migrazione:
     * ConfigManager.ensureDefaults() lo converte nei flag nuovi.
     * NON usare in nuovo codice.
     */
    @Deprecated
    public boolean ttsModOnly = false;

    /** Bypassa tutti i filtri ruolo (qualunque chatter può inviare !tts). Default true. */
    public boolean ttsAllowAll = true;
    /** Filtro per ruolo: includi broadcaster + moderatori. */
    public boolean ttsAllowMod = false;
    /** Filtro per ruolo: includi VIP. */
    public boolean ttsAllowVip = false;
    /** Filtro per ruolo: includi subscribers. */
    public boolean ttsAllowSub = false;
    /** Whitelist explícita por username. */
    public List<String> ttsAllowedUsers = new ArrayList<>();
    /** Blocklist por palabras para el TTS. */
    public List<String> ttsBlockedWords = new ArrayList<>();
    /** Volume TTS. */
    public int ttsVolume = 80;
    /** Voz específica a usar por el motor TTS. Vacío = usar default. */
    public String ttsVoice = "";
    /** Pitch [-10, 10]. */
    public int ttsPitch = 0;
    /** Speech rate globale. 0 = velocità normale di sistema. */
    public int ttsRate = 0;

    /** Pausa minima tra due messaggi !tts, in secondi. 0 = nessun limite. */
    public int ttsGapSeconds = 0;

    /** Modalità TTS per piattaforma, range [0, 3]. */
    public int ttsModeTwitch = 1;
    /**
     * All four per-platform modes are clamped to 0–3 on load. An out-of-range value becomes the
     * nearest end.
     */
    public int ttsModeYoutube = 1;
    public int ttsModeKick = 1;
    public int ttsModeTiktok = 1;

    /** Export JSONL continuo. Disattivato di default. */
    public boolean continuousExport = false;

    /** Alerta de "pico de hype" en el chat: umbral de mensajes por minuto.
     *  0 = desactivado (default). */
    public int hypeThresholdPerMin = 0;

    /** Posizione del widget sondaggi. */
    public float pollX = 10;
    public float pollY = 178;
    public int pollWidth  = 320;
    /** Scala del widget sondaggi — scala indipendente dall'overlay principale. */
    public float pollScale = 1.0f;
    /** Toggle visibilità globale del widget. */
    public boolean pollWidgetEnabled = true;

    // ── Media widgets ────────────────────────────────────────────────────────
    /** Music widget: "Ora in riproduzione". */
    public MusicWidgetConfig music = new MusicWidgetConfig();
    /** Live viewer counts widget: shows per-platform viewer numbers. */
    public ViewCounterWidgetConfig viewCounter = new ViewCounterWidgetConfig();

    /**
     * Replaced with a fresh default object on load if the file holds null.
     */
    public static class ViewCounterWidgetConfig {
        public boolean enabled = false;
        public float x = 10;
        public float y = 300;
        public float scale = 1.0f;
        public boolean twitch  = true;
        public boolean kick    = true;
        public boolean youtube = true;
        public boolean tiktok  = true;
    }

    /**
     * Replaced with a fresh default object on load if the file holds null.
     */
    public static class MusicWidgetConfig {
        public boolean enabled = false;
        public float x = 10;
        public float y = 240;
        public int   width = 280;
        public float scale = 1.0f;
        /** Expanded = album art + separate lines. Compact = single-line text. */
        public enum Style { COMPACT, EXPANDED }
        /**
         * A null or unrecognised style loads back as COMPACT.
         */
        public Style style = Style.COMPACT;
        /** Accent color for the widget border [0xRRGGBB]. */
        public int accentColor = 0xFF7A1A;
        /** Background color [0xRRGGBB]. */
        public int backgroundColor = 0x3E5B34;
        /** How often to poll the now-playing source [seconds]. */
        public int pollIntervalSec = 2;
    }
}
