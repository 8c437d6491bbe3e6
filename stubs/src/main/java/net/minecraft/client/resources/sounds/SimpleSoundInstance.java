// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
