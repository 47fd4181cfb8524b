package com.telsanix.config;

public class SpotifyConfig {
    public String clientId = "";
    /** Both tokens are encrypted in config.json. */
    public String accessToken = "";
    public String refreshToken = "";
    /** Epoch ms at which accessToken expires. */
    public long expiresAtMs = 0L;
}
