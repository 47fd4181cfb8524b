package com.telsanix;

/**
 * Values that are not part of the code. Each comes from a setting (system property, else
 * environment variable) and is blank when unset; callers treat blank as "not configured".
 */
public final class TelsaNixConstants {
    private TelsaNixConstants() {}

    /** Discord webhook the bug reports go to: -Dtelsanix.reportWebhookUrl / TELSANIX_REPORT_WEBHOOK_URL. */
    public static String reportWebhookUrl() {
        return setting("telsanix.reportWebhookUrl", "TELSANIX_REPORT_WEBHOOK_URL");
    }

    /** Built-in Twitch client id: -Dtelsanix.twitchClientId / TELSANIX_TWITCH_CLIENT_ID. */
    public static String twitchCid() {
        return setting("telsanix.twitchClientId", "TELSANIX_TWITCH_CLIENT_ID");
    }

    /** Folder where espeak-ng writes each TTS line as a WAV file instead of playing it: -Dtelsanix.ttsWavDir / TELSANIX_TTS_WAV_DIR. */
    public static String ttsWavDir() {
        return setting("telsanix.ttsWavDir", "TELSANIX_TTS_WAV_DIR");
    }

    private static String setting(String property, String env) {
        String v = System.getProperty(property);
        if (v == null || v.isBlank()) v = System.getenv(env);
        return v == null ? "" : v.trim();
    }
}
