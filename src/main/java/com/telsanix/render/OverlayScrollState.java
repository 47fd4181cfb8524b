package com.telsanix.render;

/** How many of the newest overlay messages are scrolled past (0 = showing the newest). */
public final class OverlayScrollState {
    private static volatile int offset = 0;

    private OverlayScrollState() {}

    public static int offset() {
        return offset;
    }

    public static void reset() {
        offset = 0;
    }

    /** Positive delta scrolls back to older messages; the result stays within 0..max. */
    public static synchronized void scrollBy(int delta, int max) {
        offset = Math.max(0, Math.min(Math.max(0, max), offset + delta));
    }
}
