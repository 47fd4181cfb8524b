package com.telsanix.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;

/** Background pool for network and disk work, and the hop back to the render thread. */
public final class ThreadUtil {
    public static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "telsanix-io");
        t.setDaemon(true);
        return t;
    });

    private ThreadUtil() {}

    public static void onRenderThread(Runnable task) {
        Minecraft.getInstance().execute(task);
    }
}
