package com.telsanix;

import com.telsanix.config.ConfigManager;
import com.telsanix.platform.PlatformManager;
import com.telsanix.web.TelsaNixWebServer;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entrypoint (fabric.mod.json): loads the config and starts the mod's parts. */
public class TelsaNix implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("TelsaNix");

    @Override
    public void onInitializeClient() {
        ConfigManager.load();
        ConfigManager.startHotReload();
        TelsaNixWebServer.get().start();
        PlatformManager.INSTANCE.reload(); // opens the enabled platforms' chats
    }
}
