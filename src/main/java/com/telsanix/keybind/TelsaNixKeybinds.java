/*
 * Registers the mod's keyboard shortcuts under one category and turns the presses queued since the
 * last tick into config toggles, screen openings, queue clearing, skipping the current speech and
 * overlay scrolling. register() must run before handleKeys(), because handleKeys() reads every
 * mapping field it fills. Config changes are saved right away through ConfigManager. Scrolling
 * reads the shared message queue from ChatMessageDispatcher, which may be null, to bound the
 * offset.
 */
package com.telsanix.keybind;

import com.mojang.blaze3d.platform.InputConstants;
import com.telsanix.chat.ChatMessageDispatcher;
import com.telsanix.chat.ChatMessageQueue;
import com.telsanix.config.ConfigManager;
import com.telsanix.config.OverlayConfig;
import com.telsanix.render.OverlayScrollState;
import com.telsanix.screen.ChatSendScreen;
import com.telsanix.screen.FilterInputScreen;
import com.telsanix.screen.HistoryScreen;
import com.telsanix.screen.MainConfigScreen;
import com.telsanix.util.TtsUtil;

import java.util.ArrayList;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Registro y gestión de atajos de teclado para TelsaNix.
 *
 * <ul>
 *   <li><b>Toggle overlay</b> — Muestra/oculta el overlay</li>
 *   <li><b>Abrir configuración</b> — Abre la ventana de configuración</li>
 *   <li><b>Limpiar overlay</b> — Elimina todos los mensajes del overlay</li>
 *   <li><b>Alternar modo de visualización</b> — Pasa al siguiente {@code DisplayMode}</li>
 *   <li><b>Scroll arriba</b> — Desplaza el overlay hacia arriba</li>
 *   <li><b>Scroll abajo</b> — Desplaza el overlay hacia abajo</li>
 * </ul>
 */
public class TelsaNixKeybinds {

    /**
     * Every mapping below is created with this single category, so all of them appear together in
     * the controls menu.
     */
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("telsanix", "keybinds"));

    /**
     * These stay null until register() runs; calling handleKeys() first would throw a
     * NullPointerException on the first consumeClick().
     */
    private static KeyMapping toggleOverlay;
    private static KeyMapping openConfig;
    private static KeyMapping clearOverlay;
    private static KeyMapping toggleCompact;
    private static KeyMapping scrollUp;
    private static KeyMapping scrollDown;
    private static KeyMapping openFilter;
    private static KeyMapping openChatSend;
    private static KeyMapping toggleOnlyMentions;
    private static KeyMapping openHistory;
    private static KeyMapping ttsSkip;

    /**
     * Registra todos los atajos en la categoría {@code telsanix.keybinds}.
     */
    public static void register() {
        // Only this mapping and openConfig get default keys (M and N). Every other mapping starts
        // unbound with GLFW_KEY_UNKNOWN until the player assigns a key.
        toggleOverlay  = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.toggle_overlay",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_M,
                CATEGORY));
        openConfig = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.open_config",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_N,
                CATEGORY));
        clearOverlay   = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.clear_overlay",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY));
        toggleCompact  = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.toggle_compact",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY));
        scrollUp       = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.scroll_up",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY));
        scrollDown     = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.scroll_down",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY));
        openFilter       = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.open_filter",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY));
        openChatSend     = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.open_chat_send",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY));
        toggleOnlyMentions = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.toggle_only_mentions",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY));
        openHistory      = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.open_history",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY));
        ttsSkip          = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "telsanix.keybind.tts_skip",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY));
    }

    /**
     * Procesa los atajos pulsados durante el tick.
     *
     * @param client instancia del cliente de Minecraft
     */
    public static void handleKeys(Minecraft client) {
        // consumeClick() returns true once per queued press, so each while loop handles every
        // press since the last tick, not just one.
        while (toggleOverlay.consumeClick()) {
            // The flag is flipped once per press, so two presses in the same tick leave visibility
            // unchanged. It is still saved each time.
            ConfigManager.get().overlay.visible = !ConfigManager.get().overlay.visible;
            ConfigManager.save();
        }

        while (openConfig.consumeClick()) {
            // A screen opens only when none is showing, so this key never replaces a screen that
            // is already open.
            if (client.gui.screen() == null) client.gui.setScreen(new MainConfigScreen(null));
        }

        while (clearOverlay.consumeClick()) {
            // The queue can be null, and then only the scroll state is reset.
            if (ChatMessageDispatcher.INSTANCE.getQueue() != null)
                ChatMessageDispatcher.INSTANCE.getQueue().clear();
            // Scrolling resets together with the clear, so the offset does not stay past the end
            // of an emptied queue.
            OverlayScrollState.reset();
        }

        while (toggleCompact.consumeClick()) {
            OverlayConfig cfg = ConfigManager.get().overlay;
            OverlayConfig.DisplayMode[] modes = OverlayConfig.DisplayMode.values();
            // Moves to the next enum constant and wraps past the last back to the first. For
            // example, ordinal 2 of 3 modes gives (2+1)%3 = 0.
            cfg.displayMode = modes[(cfg.displayMode.ordinal() + 1) % modes.length];
            ConfigManager.save();
        }

        while (openFilter.consumeClick()) {
            if (client.gui.screen() == null)
                client.gui.setScreen(new FilterInputScreen(null));
        }
        while (openChatSend.consumeClick()) {
            if (client.gui.screen() == null)
                client.gui.setScreen(new ChatSendScreen(null));
        }
        while (toggleOnlyMentions.consumeClick()) {
            ConfigManager.get().overlay.onlyMentions = !ConfigManager.get().overlay.onlyMentions;
            ConfigManager.save();
        }
        while (openHistory.consumeClick()) {
            if (client.gui.screen() == null)
                client.gui.setScreen(new HistoryScreen(null));
        }
        while (ttsSkip.consumeClick()) {
            TtsUtil.skipCurrent();
        }

        // Presses in both directions are counted first, so they cancel out before any scrolling
        // happens. For example, 2 up and 1 down gives delta 3*(2-1) = 3.
        int pressedUp   = 0;
        int pressedDown = 0;
        while (scrollUp.consumeClick())   pressedUp++;
        while (scrollDown.consumeClick()) pressedDown++;

        // Cada pulsación desplaza 3 unidades; arriba y abajo se compensan.
        int delta = 3 * (pressedUp - pressedDown);
        // computeMaxOffset() goes through the queue, so it runs only when there is movement to
        // apply.
        if (delta != 0) {
            // Up presses give a positive delta. The computed maximum is passed along as the upper
            // bound for the offset.
            OverlayScrollState.scrollBy(delta, computeMaxOffset());
        }
    }

    /**
     * Calcula el offset máximo de scroll a partir del total de mensajes de las
     * plataformas visibles, restando el número máximo de mensajes mostrados.
     */
    private static int computeMaxOffset() {
        OverlayConfig cfg = ConfigManager.get().overlay;
        ChatMessageQueue queue = ChatMessageDispatcher.INSTANCE.getQueue();
        // With no queue there is nothing to scroll, so the maximum is 0.
        if (queue == null) return 0;
        // This call is made with zeros and an empty list only for its return value, which is taken
        // as the number of messages whose platform is currently shown. The switch has no default
        // branch, so it must cover every platform value.
        int total = queue.drainWindowFiltered(
                0, 0,
                msg -> switch (msg.platform()) {
                    case TWITCH  -> cfg.showTwitch;
                    case YOUTUBE -> cfg.showYoutube;
                    case KICK    -> cfg.showKick;
                    case TIKTOK  -> cfg.showTiktok;
                },
                new ArrayList<>(0));
        // The result never goes below zero. For example, 50 visible messages with maxMessages 20
        // give 30, while 10 messages give 0.
        return Math.max(0, total - cfg.maxMessages);
    }
}
