package com.telsanix.chat;

import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.config.TelsaNixConfig;
import com.telsanix.model.ChatBadge;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.util.TtsUtil;

import java.util.Locale;

import net.minecraft.client.Minecraft;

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
        readAloud(msg);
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
        if (o.ttsCommandEnabled && lower.startsWith("!tts ")) {
            if (!mayUseTts(o, msg, author)) return;
            text = text.substring(5).trim();
        } else if (mode < 3 && !(mode == 2 && o.ttsEnabled && mentionsPlayer(lower))) {
            return;
        }
        TtsUtil.speak(o.ttsReadAuthor && !author.isBlank() ? author + " dice: " + text : text);
    }

    /** ttsAllowAll, a name in ttsAllowedUsers, or a broadcaster/moderator, vip or subscriber badge that is allowed. */
    private static boolean mayUseTts(OverlayConfig o, UnifiedChatMessage msg, String author) {
        if (o.ttsAllowAll) return true;
        for (String u : o.ttsAllowedUsers) {
            if (u != null && u.trim().equalsIgnoreCase(author)) return true;
        }
        for (ChatBadge b : msg.badges()) {
            String id = b.id() == null ? "" : b.id().toLowerCase(Locale.ROOT);
            if (o.ttsAllowMod && (id.equals("broadcaster") || id.equals("moderator"))) return true;
            if (o.ttsAllowVip && id.equals("vip")) return true;
            if (o.ttsAllowSub && id.equals("subscriber")) return true;
        }
        return false;
    }

    private static boolean mentionsPlayer(String lowerText) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return false;
        String name = mc.player.getName().getString().toLowerCase(Locale.ROOT);
        return !name.isEmpty() && lowerText.contains(name);
    }
}
