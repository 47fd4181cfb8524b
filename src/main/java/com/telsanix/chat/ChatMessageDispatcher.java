package com.telsanix.chat;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.TelsaNixConfig;
import com.telsanix.model.UnifiedChatMessage;

import java.util.Locale;

/** Entry point of every chat line and alert: filters it, then hands it to the overlay queue. */
public final class ChatMessageDispatcher {
    public static final ChatMessageDispatcher INSTANCE = new ChatMessageDispatcher();

    private final ChatMessageQueue queue = new ChatMessageQueue(capacity());

    private ChatMessageDispatcher() {}

    public ChatMessageQueue getQueue() {
        return queue;
    }

    /** Safe from any thread. Messages from blocked users or with a blocked word are dropped. */
    public void dispatch(UnifiedChatMessage msg) {
        if (isBlocked(msg)) return;
        queue.add(msg);
    }

    /** After a config reload: the queue follows maxMessages × historyMultiplier. */
    public void reload() {
        queue.setCapacity(capacity());
    }

    private static int capacity() {
        TelsaNixConfig cfg = ConfigManager.get();
        return cfg.overlay.maxMessages * cfg.historyMultiplier;
    }

    private static boolean isBlocked(UnifiedChatMessage msg) {
        TelsaNixConfig cfg = ConfigManager.get();
        String author = msg.author() == null ? "" : msg.author().displayName();
        for (String u : cfg.blockedUsers) {
            if (u != null && !u.isBlank() && u.trim().equalsIgnoreCase(author)) return true;
        }
        String text = msg.content() == null ? "" : msg.content().toLowerCase(Locale.ROOT);
        for (String w : cfg.blockedWords) {
            if (w != null && !w.isBlank() && text.contains(w.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
