// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.particles;

/** A spell particle with a colour and power. */
public record SpellParticleOption(ParticleType<SpellParticleOption> type, int color, float power) implements ParticleOptions {
    public static SpellParticleOption create(ParticleType<SpellParticleOption> type, int color, float power) { return new SpellParticleOption(type, color, power); }
    public ParticleType<SpellParticleOption> getType() { return type; }
}
