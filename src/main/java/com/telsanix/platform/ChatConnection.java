package com.telsanix.platform;

import com.telsanix.util.ThreadUtil;

/** One platform's chat connection, as PlatformManager opens and drops it. connect() does not block. */
public abstract class ChatConnection {
    /** Set for good by disconnect(): no retry after it. */
    protected volatile boolean stopped;
    protected volatile boolean connecting;
    protected volatile boolean connected;

    public void connect() {
        connecting = true;
        ThreadUtil.IO_POOL.submit(this::open);
    }

    public void disconnect() {
        stopped = true;
        connecting = connected = false;
        close();
    }

    public boolean isConnected() { return connected; }
    public boolean isConnecting() { return connecting; }

    /** Sends a line to the chat; false when this connection cannot send (read-only, not connected). */
    public boolean send(String text) { return false; }

    /** The stream's viewer count as the platform reports it (may block on the network); negative = unknown. */
    public int viewerCount() { return -1; }

    /** After a drop: connecting again, open() runs once more after the pause (open() itself returns after disconnect()). */
    protected void retryAfter(long ms) {
        connected = false;
        connecting = true;
        ThreadUtil.IO_POOL.submit(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                return;
            }
            open();
        });
    }

    /** Opens the connection, on the IO pool. */
    protected abstract void open();

    /** Closes what open() opened. */
    protected abstract void close();
}
