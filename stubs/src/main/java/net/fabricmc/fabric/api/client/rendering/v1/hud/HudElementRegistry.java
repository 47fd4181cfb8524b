// Stand-in for the host (Fabric API), not the real thing: the HUD elements, in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) { ELEMENTS.put(id, element); }

    /** Stand-in only: the elements in drawing order, read by the host. */
    public static Collection<HudElement> elements() { return ELEMENTS.values(); }
}
