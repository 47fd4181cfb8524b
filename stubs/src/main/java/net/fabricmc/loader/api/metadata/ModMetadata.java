// Stand-in for the host (Fabric Loader), not the real thing: a mod's id and version.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final String id;
    private final String version;

    public ModMetadata(String id, String version) {
        this.id = id;
        this.version = version;
    }

    public String getId() { return id; }

    public Version getVersion() { return () -> version; }
}
