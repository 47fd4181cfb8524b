package com.telsanix.config;

public class YouTubePlatformConfig {
    public boolean enabled = false;
    /** @handle or UC… channel id. */
    public String channelHandle = "";
}
