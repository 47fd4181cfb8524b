/*
 * Plain settings block for the Kick chat connection, read and written by Gson as the kick section
 * of the config.
 */
package com.telsanix.config;

public class KickPlatformConfig {
    public boolean enabled = false;
    public String channelName = "";
    /**
     * ConfigManager's load puts this default back whenever the loaded value is null or empty.
     */
    public String pusherAppKey = "PUSHER_APP_KEY_PLACEHOLDER";
    public String pusherCluster = "us2";
    public long chatroomId = 0L;
    public String manualChatroomId = "";
    /**
     * Canal cuyo chatroom_id quedó cacheado en `chatroomId`.
     */
    public String chatroomResolvedForChannel = "";
}
