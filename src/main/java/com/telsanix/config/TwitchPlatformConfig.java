package com.telsanix.config;

import java.util.ArrayList;
import java.util.List;

public class TwitchPlatformConfig {
    public boolean enabled = false;
    public String channelName = "";
    /** "oauth:" + token; encrypted in config.json. Empty = anonymous (read-only) chat. */
    public String oauthToken = "";
    public String twitchClientId = "";
    public String username = "";
    public List<String> extraChannelNames = new ArrayList<>();
}
