/*
 * TikTok chat settings: on/off switch, channel, session values and API key.
 */
package com.telsanix.config;

public class TikTokPlatformConfig {
    public boolean enabled = false;
    public String channelName = "";
    public String sessionId = "";
    public String ttTargetIdc = "";
    /** EulerStream API key. */
    public String apiKey = "";
}
