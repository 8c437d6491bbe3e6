// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.resources.sounds;

/** A sound to be played. */
public interface SoundInstance {
}
