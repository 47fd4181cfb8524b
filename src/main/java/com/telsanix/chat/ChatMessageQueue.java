package com.telsanix.chat;

import com.telsanix.model.UnifiedChatMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/** The messages kept for the overlay and its history, oldest first, bounded. */
public class ChatMessageQueue {
    private final ArrayDeque<UnifiedChatMessage> messages = new ArrayDeque<>();
    private int capacity;

    public ChatMessageQueue(int capacity) {
        this.capacity = Math.max(1, capacity);
    }

    /** Shrinking drops the oldest messages over the new bound. */
    public synchronized void setCapacity(int capacity) {
        this.capacity = Math.max(1, capacity);
        trim();
    }

    public synchronized void add(UnifiedChatMessage msg) {
        messages.addLast(msg);
        trim();
    }

    public synchronized void clear() {
        messages.clear();
    }

    public synchronized List<UnifiedChatMessage> snapshot() {
        return new ArrayList<>(messages);
    }

    /**
     * Counts the messages that pass the filter and copies a window of them into out: skipping the
     * offset newest, the count before those, newest last. Returns how many passed.
     */
    public synchronized int drainWindowFiltered(int offset, int count, Predicate<UnifiedChatMessage> filter,
                                                List<UnifiedChatMessage> out) {
        int passed = 0;
        List<UnifiedChatMessage> window = new ArrayList<>();
        for (Iterator<UnifiedChatMessage> it = messages.descendingIterator(); it.hasNext(); ) {
            UnifiedChatMessage m = it.next();
            if (!filter.test(m)) continue;
            if (passed >= offset && passed < offset + count) window.add(m);
            passed++;
        }
        for (int i = window.size() - 1; i >= 0; i--) out.add(window.get(i));
        return passed;
    }

    private void trim() {
        while (messages.size() > capacity) messages.removeFirst();
    }
}
