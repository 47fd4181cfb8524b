/*
 * Receives each chat line or alert from any thread and drops it if its author or words are
 * blocked. Otherwise it adds the message to the bounded overlay queue and counts it for the
 * session and per author. It then appends it to the export, may read it aloud, and may play a
 * sound for its type. Only CHAT lines feed the one-minute rate behind the hype notice. Settings
 * are read from ConfigManager.get() on each call, so edits apply at once, except the queue bound,
 * which changes only through reload().
 */
package com.telsanix.chat;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.config.TelsaNixConfig;
import com.telsanix.model.ChatBadge;
import com.telsanix.model.MessageType;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.util.ChatNotifier;
import com.telsanix.util.ThreadUtil;
import com.telsanix.util.TtsUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Entry point of every chat line and alert: filters it, then hands it to the overlay queue. */
public final class ChatMessageDispatcher {
    /**
     * The queue bound is read from the config when this class initializes; later config changes
     * need reload().
     */
    public static final ChatMessageDispatcher INSTANCE = new ChatMessageDispatcher();

    private final ChatMessageQueue queue = new ChatMessageQueue(capacity());
    /**
     * Class-initialization time, used as the session start by messagesPerMinute.
     */
    private final long sessionStartMs = System.currentTimeMillis();
    private final AtomicInteger sessionCount = new AtomicInteger();
    /**
     * Keyed by display name only, so equal names on different platforms share one count.
     */
    private final Map<String, Integer> chatterCounts = new ConcurrentHashMap<>();
    /**
     * Arrival times of recent CHAT lines; touched only inside the synchronized checkHype.
     */
    private final ArrayDeque<Long> lastMinute = new ArrayDeque<>();
    private boolean hypeNotified;

    private ChatMessageDispatcher() {}

    public ChatMessageQueue getQueue() {
        return queue;
    }

    /** Safe from any thread. Messages from blocked users or with a blocked word are dropped. */
    public void dispatch(UnifiedChatMessage msg) {
        // Checked first, so a blocked message is never counted, exported, read or sounded.
        if (isBlocked(msg)) return;
        queue.add(msg);
        // Counts alerts as well as chat.
        sessionCount.incrementAndGet();
        if (msg.author() != null) chatterCounts.merge(msg.author().displayName(), 1, Integer::sum);
        ContinuousExporter.INSTANCE.append(msg);
        readAloud(msg);
        playNotificationSound(msg);
        if (msg.type() == MessageType.CHAT) checkHype();
    }

    /** One notice when the chat lines of the last minute reach hypeThresholdPerMin, none again until below it. */
    private synchronized void checkHype() {
        int threshold = ConfigManager.get().overlay.hypeThresholdPerMin;
        long now = System.currentTimeMillis();
        lastMinute.addLast(now);
        while (now - lastMinute.peekFirst() >= 60_000) lastMinute.removeFirst();
        // A threshold of 0 or less turns the notice off and keeps the flag clear.
        if (threshold <= 0 || lastMinute.size() < threshold) {
            hypeNotified = false;
        } else if (!hypeNotified) {
            hypeNotified = true;
            ChatNotifier.info("¡Pico de hype! " + lastMinute.size() + " mensajes en el último minuto");
        }
    }

    /** After a config reload: the queue follows maxMessages × historyMultiplier. */
    public void reload() {
        queue.setCapacity(capacity());
    }

    public int sessionMessageCount() {
        return sessionCount.get();
    }

    /** Over this session, counting at least one minute. */
    public double messagesPerMinute() {
        // Example: 30 messages after 30 s gives 0.5 minutes, raised to 1, so 30/min; after 3
        // minutes it gives 10/min.
        double minutes = (System.currentTimeMillis() - sessionStartMs) / 60000.0;
        return sessionCount.get() / Math.max(1.0, minutes);
    }

    /** The n authors with the most messages this session, most first. */
    public List<Map.Entry<String, Integer>> topChatters(int n) {
        // Copied first so sorting sees a fixed set while other threads keep merging.
        List<Map.Entry<String, Integer>> all = new ArrayList<>(Map.copyOf(chatterCounts).entrySet());
        all.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        return all.subList(0, Math.min(n, all.size()));
    }

    /** True when the text names the player (case-insensitive); false outside a world. */
    public static boolean mentionsPlayer(UnifiedChatMessage msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || msg.content() == null) return false;
        String name = mc.player.getName().getString().toLowerCase(Locale.ROOT);
        // A plain substring test: player "steve" matches "steveo".
        return !name.isEmpty() && msg.content().toLowerCase(Locale.ROOT).contains(name);
    }

    private static void playNotificationSound(UnifiedChatMessage msg) {
        OverlayConfig o = ConfigManager.get().overlay;
        // A missing type is handled as CHAT.
        MessageType type = msg.type() == null ? MessageType.CHAT : msg.type();
        switch (type) {
            // FOLLOW uses the subscription flags and sound.
            case SUBSCRIPTION, FOLLOW -> { if (o.notifySubscriptions && o.subSound) play(o.subSoundId, 1.0f); }
            case DONATION -> { if (o.notifyDonations && o.donationSound) play(o.donationSoundId, 1.0f); }
            case CHAT -> { if (o.mentionSound && mentionsPlayer(msg)) play(o.mentionSoundId, o.mentionVolume); }
        }
    }

    private static void play(String soundId, float volume) {
        // Posted to the render thread because dispatch may run on any thread.
        ThreadUtil.onRenderThread(() -> Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(Identifier.parse(soundId)), 1.0f, volume)));
    }

    private static int capacity() {
        TelsaNixConfig cfg = ConfigManager.get();
        // Example: maxMessages 10 × historyMultiplier 5 keeps 50; the queue raises anything below
        // 1 to 1.
        return cfg.overlay.maxMessages * cfg.historyMultiplier;
    }

    private static boolean isBlocked(UnifiedChatMessage msg) {
        TelsaNixConfig cfg = ConfigManager.get();
        String author = msg.author() == null ? "" : msg.author().displayName();
        for (String u : cfg.blockedUsers) {
            // Whole-name match after trim, ignoring case; blank entries are skipped.
            if (u != null && !u.isBlank() && u.trim().equalsIgnoreCase(author)) return true;
        }
        String text = msg.content() == null ? "" : msg.content().toLowerCase(Locale.ROOT);
        for (String w : cfg.blockedWords) {
            // Substring match, so "cat" also blocks "category".
            if (w != null && !w.isBlank() && text.contains(w.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Hands the line to the TTS per the platform's mode: 0 off, 1 only "!tts …", 2 mentions of the
     * player (when ttsEnabled) + "!tts …", 3 all chat. "!tts …" needs ttsCommandEnabled and a permitted
     * author; a line with a TTS-blocked word is never read.
     */
    private static void readAloud(UnifiedChatMessage msg) {
        OverlayConfig o = ConfigManager.get().overlay;
        int mode = switch (msg.platform()) {
            case TWITCH -> o.ttsModeTwitch;
            case YOUTUBE -> o.ttsModeYoutube;
            case KICK -> o.ttsModeKick;
            case TIKTOK -> o.ttsModeTiktok;
        };
        String text = msg.content() == null ? "" : msg.content().trim();
        String lower = text.toLowerCase(Locale.ROOT);
        if (mode == 0 || text.isEmpty()) return;
        for (String w : o.ttsBlockedWords) {
            if (w != null && !w.isBlank() && lower.contains(w.trim().toLowerCase(Locale.ROOT))) return;
        }
        String author = msg.author() == null ? "" : msg.author().displayName();
        // Needs the space: "!TTS hola" is read as "hola", while a bare "!tts" is not a command.
        if (o.ttsCommandEnabled && lower.startsWith("!tts ")) {
            if (!mayUseTts(o, msg, author)) return;
            text = text.substring(5).trim();
        } else if (mode < 3 && !(mode == 2 && o.ttsEnabled && mentionsPlayer(msg))) {
            return;
        }
        TtsUtil.speak(o.ttsReadAuthor && !author.isBlank() ? author + " dice: " + text : text);
    }

    /** ttsAllowAll, a name in ttsAllowedUsers, or a broadcaster/moderator, vip or subscriber badge that is allowed. */
    private static boolean mayUseTts(OverlayConfig o, UnifiedChatMessage msg, String author) {
        if (o.ttsAllowAll) return true;
        for (String u : o.ttsAllowedUsers) {
            // Only a trimmed, case-insensitive match on the whole display name counts.
            if (u != null && u.trim().equalsIgnoreCase(author)) return true;
        }
        for (ChatBadge b : msg.badges()) {
            // Badge ids are compared in lower case; a missing id matches nothing.
            String id = b.id() == null ? "" : b.id().toLowerCase(Locale.ROOT);
            if (o.ttsAllowMod && (id.equals("broadcaster") || id.equals("moderator"))) return true;
            if (o.ttsAllowVip && id.equals("vip")) return true;
            if (o.ttsAllowSub && id.equals("subscriber")) return true;
        }
        return false;
    }
}
