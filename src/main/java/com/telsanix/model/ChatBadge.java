package com.telsanix.model;

/** A badge shown before the author (role, subscriber, alert source). color -1 = none. */
public record ChatBadge(String id, String name, String iconUrl, int color) {}
