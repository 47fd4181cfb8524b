package com.telsanix;

import com.telsanix.config.ConfigManager;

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
    }
}
