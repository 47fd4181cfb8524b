package com.telsanix.platform;

/** One platform's chat connection, as PlatformManager opens and drops it. connect() does not block. */
public interface ChatConnection {
    void connect();
    void disconnect();
    boolean isConnected();
    boolean isConnecting();

    /** Sends a line to the chat; false when this connection cannot send (read-only, not connected). */
    default boolean send(String text) { return false; }

    /** The stream's viewer count as the platform reports it (may block on the network); negative = unknown. */
    default int viewerCount() { return -1; }
}
