package com.telsanix.platform;

import com.telsanix.model.Platform;
import com.telsanix.render.ViewCounterWidgetRenderer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Every few seconds asks each connected platform for its viewer count and feeds the view-counter widget. */
public final class ViewerCountPoller {
    private static final long PERIOD_SEC = 15;
    private static ScheduledExecutorService timer;

    private ViewerCountPoller() {}

    public static synchronized void start() {
        if (timer != null) return;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "telsanix-viewers");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(ViewerCountPoller::poll, 2, PERIOD_SEC, TimeUnit.SECONDS);
    }

    /** One round: a platform that is not connected (or gives no count) shows as unknown. */
    public static void poll() {
        for (Platform p : Platform.values()) {
            try {
                ViewCounterWidgetRenderer.setCount(p, PlatformManager.INSTANCE.viewerCount(p));
            } catch (RuntimeException e) {
                ViewCounterWidgetRenderer.setCount(p, -1);
            }
        }
    }
}
