// Stand-in for the host (Minecraft), not the real thing: playing a sound prints "[sound] <id> <volume>".
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import standin.host.Console;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
        Console.emit("[sound] " + sound.getLocation() + " " + sound.getVolume());
    }
}
