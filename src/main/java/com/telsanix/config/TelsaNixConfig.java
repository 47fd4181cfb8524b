package com.telsanix.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Root object Gson reads from and writes to config.json. Keys missing from an older file keep
 * these initializers, while explicit nulls are refilled by ConfigManager.ensureDefaults.
 */
public class TelsaNixConfig {
    public OverlayConfig overlay = new OverlayConfig();
    public TwitchPlatformConfig twitch = new TwitchPlatformConfig();
    public YouTubePlatformConfig youtube = new YouTubePlatformConfig();
    public KickPlatformConfig kick = new KickPlatformConfig();
    public TikTokPlatformConfig tiktok = new TikTokPlatformConfig();

    public List<SpecialUser> specialUsers = new ArrayList<>();
    public List<SpecialUser> wantedUsers = new ArrayList<>();
    public List<SpecialUser> teamUsers = new ArrayList<>();
    public SpecialGroup zeresGroup = new SpecialGroup("Badge1", "");
    public SpecialGroup wantedGroup = new SpecialGroup("Badge2", "");

    public List<String> blockedWords = new ArrayList<>();
    public List<String> blockedUsers = new ArrayList<>();

    public Map<String, OverlayConfig> overlayProfiles = new LinkedHashMap<>();
    public String activeProfile = "default";

    /**
     * Keys are lowercase Platform enum names. overlayFor takes only backgroundColor,
     * backgroundEnabled, opacity, messageLifetimeMs and messageFadeMs from each entry.
     */
    public Map<String, OverlayConfig> platformOverrides = new LinkedHashMap<>();
    public Map<String, Integer> usernameColorOverrides = new LinkedHashMap<>();

    /**
     * Clamped to 1–365 on load.
     */
    public int textureCacheTtlDays = 7;
    /** Multiplica `overlay.maxMessages` para el tamaño del history. Rango 1–50;
     *  con enableHistory, 50. */
    public int historyMultiplier = 10;

    /** Logging verboso de diagnóstico.
     *  Default OFF para no llenar logs en uso normal. */
    public boolean debugLogging = false;

    public boolean enableHistory = false;
    public boolean streamerMode = false;

    /** OBS WebSocket connection settings (the password is encrypted on save). */
    public OBSConfig obs = new OBSConfig();
    public StreamlabsConfig streamlabs = new StreamlabsConfig();
    public StreamElementsConfig streamElements = new StreamElementsConfig();

    // Versión del último toast "What's new" mostrado.
    public String lastSeenWhatsNewVersion = "";

    // Spotify OAuth config
    public SpotifyConfig spotify = new SpotifyConfig();
}
