/*
 * Builds version strings from Fabric's mod metadata: one for the mod itself, and a summary line
 * that adds Java and operating-system details from system properties.
 */
package com.telsanix.util;

import net.fabricmc.loader.api.FabricLoader;

/** Version and environment as the loader reports them. */
public final class ModInfo {
    private ModInfo() {}

    public static String version() {
        return versionOf("telsanix");
    }

    /** e.g. "Minecraft 1.21 · Fabric Loader 0.16 · Java 25 · Linux 6.1 (amd64)". */
    public static String environmentSummary() {
        return "Minecraft " + versionOf("minecraft")
                + " · Fabric Loader " + versionOf("fabricloader")
                + " · Java " + System.getProperty("java.version")
                + " · " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")";
    }

    private static String versionOf(String modId) {
        // A mod id the loader does not know gives "?" instead of an error, so the summary still
        // builds.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }
}
