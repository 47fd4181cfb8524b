// Stand-in for the host (Fabric Loader), not the real thing: a mod's client entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
