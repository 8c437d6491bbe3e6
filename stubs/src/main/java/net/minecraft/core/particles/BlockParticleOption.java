// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.particles;

public class BlockParticleOption {
}
