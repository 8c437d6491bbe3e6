// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.particles;

/** A dust particle that fades from one colour to another. */
public record DustColorTransitionOptions(int fromColor, int toColor, float scale) implements ParticleOptions {
    public ParticleType<DustColorTransitionOptions> getType() { return ParticleTypes.DUST_COLOR_TRANSITION; }
}
