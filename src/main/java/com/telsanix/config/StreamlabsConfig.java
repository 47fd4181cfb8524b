package com.telsanix.config;

public class StreamlabsConfig {
    public boolean enabled = false;
    /** Socket API token; encrypted in config.json. */
    public String token = "";
}
