// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.particles;

/** A coloured dust particle. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
