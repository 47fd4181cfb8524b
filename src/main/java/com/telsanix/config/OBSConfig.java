package com.telsanix.config;

public class OBSConfig {
    /** Only stored (encrypted in config.json). */
    public String password = "";
}
