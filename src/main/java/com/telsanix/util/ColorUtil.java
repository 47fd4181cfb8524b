package com.telsanix.util;

public final class ColorUtil {
    private ColorUtil() {}

    /** The colour's RGB with alpha set from 0..1. */
    public static int withAlpha(int argb, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (a << 24) | (argb & 0xFFFFFF);
    }
}
