// Stand-in for the host (Minecraft), not the real thing: one play of a sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class SimpleSoundInstance {
    private final SoundEvent sound;
    private final float volume;

    private SimpleSoundInstance(SoundEvent sound, float pitch, float volume) {
        this.sound = sound;
        this.volume = volume;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, pitch, volume);
    }

    public Identifier getLocation() { return sound.location(); }
    public float getVolume() { return volume; }
}
