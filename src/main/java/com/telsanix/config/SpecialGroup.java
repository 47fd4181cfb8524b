package com.telsanix.config;

/** Label and optional icon URL of a special-user group's badge. */
public class SpecialGroup {
    public String label;
    public String iconUrl;

    public SpecialGroup(String label, String iconUrl) {
        this.label = label;
        this.iconUrl = iconUrl;
    }
}
