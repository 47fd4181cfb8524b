// Stand-in for the host (Minecraft), not the real thing: a named action bound to a key, counting presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        ALL.add(this);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Stand-in only: a press of the key, counted on every mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping k : ALL) if (k.key == key) k.clickCount++;
    }

    /** Stand-in only: what the controls screen does, binding the named mapping to a key. */
    public static boolean bind(String name, int key) {
        for (KeyMapping k : ALL) {
            if (k.name.equals(name)) {
                k.key = key;
                return true;
            }
        }
        return false;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
