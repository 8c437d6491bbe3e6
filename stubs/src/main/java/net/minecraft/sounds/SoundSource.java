// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.sounds;

public class SoundSource {
}
