package com.telsanix.model;

/** Streaming platforms whose chat the overlay shows. */
public enum Platform {
    TWITCH, YOUTUBE, KICK, TIKTOK
}
