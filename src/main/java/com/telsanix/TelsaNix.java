/*
 * Starts the mod on the client. It loads the config and keeps it hot-reloading, checks keybinds at
 * the end of every client tick, and adds three HUD layers. It then starts chat export, the web
 * server, the platform chats, the alert clients, viewer-count polling and the music display.
 */
package com.telsanix;

import com.telsanix.chat.ContinuousExporter;
import com.telsanix.config.ConfigManager;
import com.telsanix.keybind.TelsaNixKeybinds;
import com.telsanix.platform.PlatformManager;
import com.telsanix.platform.ViewerCountPoller;
import com.telsanix.platform.alerts.StreamElementsClient;
import com.telsanix.platform.alerts.StreamlabsClient;
import com.telsanix.platform.spotify.SpotifyNowPlaying;
import com.telsanix.render.ChatOverlayRenderer;
import com.telsanix.render.ViewCounterWidgetRenderer;
import com.telsanix.web.TelsaNixWebServer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entrypoint (fabric.mod.json): loads the config and starts the mod's parts. */
public class TelsaNix implements ClientModInitializer {
    /**
     * Shared logger under the name "TelsaNix", usable from any class.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("TelsaNix");

    @Override
    public void onInitializeClient() {
        // Loading comes first because every later step reads ConfigManager.get() for its flags.
        ConfigManager.load();
        ConfigManager.startHotReload();
        TelsaNixKeybinds.register();
        ClientTickEvents.END_CLIENT_TICK.register(TelsaNixKeybinds::handleKeys);
        // addLast places each layer after those already registered, so the three draw in this
        // order: chat, view counter, music.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("telsanix", "chat_overlay"), ChatOverlayRenderer::render);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("telsanix", "view_counter"), ViewCounterWidgetRenderer::render);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("telsanix", "music"), SpotifyNowPlaying::render);
        // The flag is read once here; append() checks it again for each message, so turning it off
        // later stops writing.
        if (ConfigManager.get().overlay.continuousExport) ContinuousExporter.INSTANCE.start();
        TelsaNixWebServer.get().start();
        PlatformManager.INSTANCE.reload(); // opens the enabled platforms' chats
        // The alert clients connect only if enabled at this point; nothing here connects them if
        // they are enabled later.
        if (ConfigManager.get().streamlabs.enabled) StreamlabsClient.INSTANCE.connect();
        if (ConfigManager.get().streamElements.enabled) StreamElementsClient.INSTANCE.connect();
        // Starts no matter which platforms are enabled; a platform that is not connected simply
        // reports -1.
        ViewerCountPoller.start();
        SpotifyNowPlaying.start();
    }
}
