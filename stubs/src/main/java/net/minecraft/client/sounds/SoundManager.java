// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds; the stand-in has no audio, so playing does nothing. */
public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
