package com.telsanix.model;

/** Author of a message; nameColor is ARGB. */
public record UserProfile(String id, String displayName, String avatarUrl, int nameColor) {}
