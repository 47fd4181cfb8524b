/*
 * Sends the mod's messages to the player's chat: info, ok, warn and error each add a Minecraft
 * colour code to the text, and send() puts the purple tag in front and adds the message to the
 * chat through ThreadUtil.
 */
package com.telsanix.util;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Messages from the mod to the player's in-game chat, prefixed; safe from any thread. */
public final class ChatNotifier {
    private static final String PREFIX = "§5[TelsaNix] §r";

    private ChatNotifier() {}

    public static void info(String text)  { send(Component.literal("§7" + text)); }
    public static void ok(String text)    { send(Component.literal("§a" + text)); }
    public static void warn(String text)  { send(Component.literal("§e" + text)); }
    public static void error(String text) { send(Component.literal("§c" + text)); }

    public static void send(Component message) {
        // The chat is changed only on the render thread, so a call from IO_POOL or any other
        // thread is queued there instead of running in place.
        ThreadUtil.onRenderThread(() ->
                Minecraft.getInstance().gui.getChat().addMessage(Component.literal(PREFIX).append(message)));
    }
}
