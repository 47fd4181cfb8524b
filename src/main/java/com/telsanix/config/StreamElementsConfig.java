package com.telsanix.config;

public class StreamElementsConfig {
    public boolean enabled = false;
    /** JWT; encrypted in config.json. */
    public String jwtToken = "";
}
