// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.particles;

/** A particle tinted with an ARGB colour. */
public record ColorParticleOption(ParticleType<ColorParticleOption> type, int color) implements ParticleOptions {
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) { return new ColorParticleOption(type, argb); }
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        return create(type, net.minecraft.util.ARGB.colorFromFloat(1.0F, r, g, b));
    }
    public ParticleType<ColorParticleOption> getType() { return type; }
}
