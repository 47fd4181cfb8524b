/*
 * Draws the streaming chat on the HUD every frame. render first builds the set of spam messages
 * from a snapshot of the whole dispatcher queue. It then asks the queue's drainWindowFiltered for
 * up to maxMessages rows at the current scroll offset, keeping those that are not spam and pass
 * passes. drawRow stacks the rows downward, and render frames the total height with a border. The
 * root overlay config controls layout, display mode and filters, while ConfigManager.overlayFor
 * gives each platform its own lifetime, fade, background and theme. textFilter is shared with the
 * filter screen and read on every frame.
 */
package com.telsanix.render;

import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.config.SpecialGroup;
import com.telsanix.config.SpecialUser;
import com.telsanix.config.TelsaNixConfig;
import com.telsanix.model.MessageType;
import com.telsanix.model.UnifiedChatMessage;
import com.telsanix.texture.TextureDiskCache;
import com.telsanix.util.ColorUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The chat overlay on the HUD: the newest overlay.maxMessages messages that pass the filters,
 * oldest at the top, scrolled back by OverlayScrollState.
 */
public final class ChatOverlayRenderer {
    /**
     * A row's height is 2*PAD + LINE_H*(1 + wrapped lines), so a row with three wrapped lines is 6
     * + 40 = 46.
     */
    private static final int PAD = 3;
    private static final int LINE_H = 10;
    private static final int ICON = 8;
    /**
     * Messages younger than this slide in from the left and fade in.
     */
    private static final int SLIDE_MS = 250;
    private static final int GROUP_COLOR = 0xFFFFAA00;
    private static final int MENTION_COLOR = 0xFFFFD700;

    /** Text the overlay is filtered by (FilterInputScreen); empty = no filter. */
    private static volatile String textFilter = "";

    private ChatOverlayRenderer() {}

    public static void setTextFilter(String filter) {
        // Null clears the filter, and trimming keeps surrounding spaces from affecting matches.
        textFilter = filter == null ? "" : filter.trim();
    }

    public static String getTextFilter() {
        return textFilter;
    }

    /** HUD element registered by TelsaNix. */
    public static void render(GuiGraphicsExtractor ctx, DeltaTracker tickCounter) {
        TelsaNixConfig root = ConfigManager.get();
        OverlayConfig cfg = root.overlay;
        if (!cfg.visible) return;
        long now = System.currentTimeMillis();
        List<UnifiedChatMessage> rows = new ArrayList<>();
        // Spam is worked out over the whole queue each frame, so a line can be hidden because of
        // earlier lines that are scrolled out of view.
        Set<UnifiedChatMessage> spam = spam(cfg);
        ChatMessageDispatcher.INSTANCE.getQueue().drainWindowFiltered(OverlayScrollState.offset(), cfg.maxMessages,
                m -> !spam.contains(m) && passes(m, root, now), rows);
        // With no rows, nothing is drawn, not even the border.
        if (rows.isEmpty()) return;

        Font font = Minecraft.getInstance().font;
        // Translating before scaling keeps cfg.x and cfg.y in screen units while everything after
        // is scaled; for example, a scale of 1.5 and a textScale of 0.8 give 1.2.
        float s = cfg.scale * cfg.textScale;
        ctx.pose().pushMatrix();
        ctx.pose().translate(cfg.x, cfg.y);
        ctx.pose().scale(s, s);
        int y = 0;
        for (UnifiedChatMessage m : rows) y = drawRow(ctx, font, root, m, y, now);
        // The border is drawn after the rows so it sits on top of their backgrounds, and it spans
        // the final y.
        if (cfg.backgroundEnabled) {
            int border = ColorUtil.withAlpha(cfg.theme.borderColor, cfg.opacity);
            ctx.fill(0, 0, cfg.width, 1, border);
            ctx.fill(0, y - 1, cfg.width, y, border);
            ctx.fill(0, 1, 1, y - 1, border);
            ctx.fill(cfg.width - 1, 1, cfg.width, y - 1, border);
        }
        ctx.pose().popMatrix();
    }

    private static boolean passes(UnifiedChatMessage m, TelsaNixConfig root, long now) {
        OverlayConfig cfg = root.overlay;
        boolean shown = switch (m.platform()) {
            case TWITCH -> cfg.showTwitch;
            case YOUTUBE -> cfg.showYoutube;
            case KICK -> cfg.showKick;
            case TIKTOK -> cfg.showTiktok;
        };
        if (!shown) return false;
        // Follows are hidden together with subscriptions by the same switch.
        if (!cfg.notifySubscriptions && (m.type() == MessageType.SUBSCRIPTION || m.type() == MessageType.FOLLOW)) return false;
        if (!cfg.notifyDonations && m.type() == MessageType.DONATION) return false;
        if (cfg.onlyMentions && !ChatMessageDispatcher.mentionsPlayer(m)) return false;
        if (cfg.onlyTeam && !listed(root.teamUsers, name(m))) return false;
        // The filter is a lowercase substring match on content or display name, so "gg" matches
        // "GG wp".
        String f = textFilter.toLowerCase(Locale.ROOT);
        if (!f.isEmpty() && !lower(m.content()).contains(f) && !lower(name(m)).contains(f)) return false;
        // The lifetime is per platform, and 0 or less keeps messages forever; with 30000, a
        // message 31 s old is dropped.
        int life = ConfigManager.overlayFor(m.platform()).messageLifetimeMs;
        return life <= 0 || now - m.timestampMs() < life;
    }

    /**
     * The chat lines the overlay hides: of identical lines (same author and text, each within
     * duplicateThresholdSec of the one before) those past the first duplicateMaxVisible, and a user's
     * lines past userThrottleMax within userThrottleWindowSec.
     */
    private static Set<UnifiedChatMessage> spam(OverlayConfig cfg) {
        // Identity-based, so two messages equal by value are still hidden or shown separately.
        Set<UnifiedChatMessage> hidden = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<String, long[]> runs = new HashMap<>();               // author + text -> {last time, run length}
        Map<String, ArrayDeque<Long>> recent = new HashMap<>();   // author -> times within the window
        for (UnifiedChatMessage m : ChatMessageDispatcher.INSTANCE.getQueue().snapshot()) {
            // Only CHAT messages are counted, so subscriptions, donations and the like are never
            // hidden as spam.
            if (m.type() != MessageType.CHAT) continue;
            // Keyed by platform and lowercase name, so the same name on two platforms is counted
            // separately.
            String who = m.platform() + ":" + lower(name(m));
            long t = m.timestampMs();
            if (cfg.duplicateThresholdSec > 0) {
                // The start value of Long.MIN_VALUE / 2 makes the first gap huge without overflow,
                // which resets the run to 1. With a 10 s threshold and a max of 2, copies at 0, 5
                // and 12 s get run lengths 1, 2 and 3, and the third is hidden.
                long[] run = runs.computeIfAbsent(who + "\n" + m.content(), k -> new long[] {Long.MIN_VALUE / 2, 0});
                run[1] = t - run[0] <= cfg.duplicateThresholdSec * 1000L ? run[1] + 1 : 1;
                run[0] = t;
                // max(1, …) keeps the first copy visible even when duplicateMaxVisible is 0 or
                // less.
                if (run[1] > Math.max(1, cfg.duplicateMaxVisible)) hidden.add(m);
            }
            if (cfg.userThrottleMax > 0) {
                ArrayDeque<Long> times = recent.computeIfAbsent(who, k -> new ArrayDeque<>());
                while (!times.isEmpty() && t - times.peekFirst() >= cfg.userThrottleWindowSec * 1000L) times.removeFirst();
                if (times.size() >= cfg.userThrottleMax) hidden.add(m);
                times.addLast(t);
            }
        }
        return hidden;
    }

    /** Draws one message from y down; returns the y below it. */
    private static int drawRow(GuiGraphicsExtractor ctx, Font font, TelsaNixConfig root, UnifiedChatMessage m,
                               int y, long now) {
        OverlayConfig cfg = root.overlay;
        OverlayConfig o = ConfigManager.overlayFor(m.platform());
        OverlayConfig.DisplayMode mode = cfg.displayMode;
        long age = now - m.timestampMs();
        float alpha = 1f;
        // Fades over the last messageFadeMs of the lifetime; with a lifetime of 10000, a fade of
        // 2000 and an age of 9000, alpha is 0.5, and younger rows clamp to 1.
        if (o.messageLifetimeMs > 0 && o.messageFadeMs > 0)
            alpha = Math.min(1f, (o.messageLifetimeMs - age) / (float) o.messageFadeMs);
        int x = 0;
        if (cfg.messageSlideIn && !cfg.reduceMotion && age < SLIDE_MS) {
            // Clamped at 0 so a timestamp in the future does not push the row further left.
            float t = Math.max(0f, age / (float) SLIDE_MS);
            // x moves from -20 to 0; at an age of 125 ms, t is 0.5, so x is -10 and alpha is
            // halved.
            x = Math.round((t - 1f) * 20);
            alpha *= t;
        }
        String content = m.content() == null ? "" : m.content();
        // Only FULL wraps the body under the name line, and other modes keep h at 2*PAD + LINE_H =
        // 16.
        List<String> body = mode == OverlayConfig.DisplayMode.FULL ? wrap(font, content, cfg.width - 2 * PAD) : List.of();
        int h = PAD * 2 + LINE_H * (1 + body.size());
        if (o.backgroundEnabled)
            ctx.fill(x, y, x + cfg.width, y + h, ColorUtil.withAlpha(o.theme.resolvedBg(o.backgroundColor), o.opacity * alpha));
        if (cfg.highlightMentions && ChatMessageDispatcher.mentionsPlayer(m))
            ctx.fill(x, y, x + 2, y + h, ColorUtil.withAlpha(MENTION_COLOR, alpha));

        int left = x + PAD, ty = y + PAD + 1, cx = left;
        int textColor = ColorUtil.withAlpha(o.theme.textColor, alpha);
        if (mode == OverlayConfig.DisplayMode.FULL) {
            String tag = switch (m.platform()) {
                case TWITCH -> "§5[TW] ";
                case YOUTUBE -> "§c[YT] ";
                case KICK -> "§a[KI] ";
                case TIKTOK -> "§d[TT] ";
            };
            cx = piece(ctx, font, tag, cx, ty, textColor);
        }
        // specialUsers take precedence over wantedUsers, and MINIMAL mode shows no group tag.
        SpecialGroup group = listed(root.specialUsers, name(m)) ? root.zeresGroup
                : listed(root.wantedUsers, name(m)) ? root.wantedGroup : null;
        if (group != null && mode != OverlayConfig.DisplayMode.MINIMAL) {
            Identifier icon = TextureDiskCache.get(group.iconUrl);
            // Until the texture cache returns the icon, only the label is drawn.
            if (icon != null) {
                ctx.blit(icon, cx, ty - 1, ICON, ICON);
                cx += ICON + 2;
            }
            cx = piece(ctx, font, "[" + group.label + "] ", cx, ty, ColorUtil.withAlpha(GROUP_COLOR, alpha));
        }
        cx = piece(ctx, font, name(m), cx, ty, ColorUtil.withAlpha(nameColor(root, m), alpha));
        if (mode == OverlayConfig.DisplayMode.FULL) {
            for (int i = 0; i < body.size(); i++) ctx.text(font, body.get(i), left, ty + LINE_H * (i + 1), textColor, true);
        } else {
            // Outside FULL, ": content" is cut to the width left between the name and the panel's
            // right padding.
            ctx.text(font, fit(font, ": " + content, x + cfg.width - PAD - cx), cx, ty, textColor, true);
        }
        return y + h;
    }

    /**
     * Returns the x just after the drawn text, so pieces can be chained.
     */
    private static int piece(GuiGraphicsExtractor ctx, Font font, String s, int x, int y, int color) {
        ctx.text(font, s, x, y, color, true);
        return x + font.width(s);
    }

    /** usernameColorOverrides first, then the role colour (highlightRoles), then the author's own. */
    private static int nameColor(TelsaNixConfig root, UnifiedChatMessage m) {
        OverlayConfig cfg = root.overlay;
        // Overrides are looked up by lowercase display name.
        Integer override = root.usernameColorOverrides.get(name(m).toLowerCase(Locale.ROOT));
        if (override != null) return override;
        if (cfg.highlightRoles && m.badges() != null) {
            List<String> ids = m.badges().stream().map(b -> lower(b.id())).toList();
            // The first enabled role found, in the order broadcaster, moderator, vip, subscriber,
            // decides the colour.
            if (cfg.roleEnabledBroadcaster && ids.contains("broadcaster")) return cfg.roleColorBroadcaster;
            if (cfg.roleEnabledModerator && ids.contains("moderator")) return cfg.roleColorModerator;
            if (cfg.roleEnabledVip && ids.contains("vip")) return cfg.roleColorVip;
            if (cfg.roleEnabledSubscriber && ids.contains("subscriber")) return cfg.roleColorSubscriber;
        }
        return m.author() == null ? cfg.theme.textColor : m.author().nameColor();
    }

    /**
     * Greedy wrapping on spaces; a single word wider than the width stays whole on its own line,
     * and empty text gives one empty line.
     */
    private static List<String> wrap(Font font, String text, int width) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(next) > width) {
                lines.add(line);
                line = word;
            } else {
                line = next;
            }
        }
        lines.add(line);
        return lines;
    }

    private static String fit(Font font, String s, int width) {
        if (font.width(s) <= width) return s;
        while (!s.isEmpty() && font.width(s + "…") > width) s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    private static boolean listed(List<SpecialUser> users, String name) {
        // The comparison ignores case and skips null entries or names.
        for (SpecialUser u : users) if (u != null && u.name != null && u.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    private static String name(UnifiedChatMessage m) {
        // A missing author yields "", so the filters and lookups still work.
        return m.author() == null ? "" : m.author().displayName();
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
