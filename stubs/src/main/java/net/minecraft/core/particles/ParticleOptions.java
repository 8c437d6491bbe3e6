// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core.particles;

/** What a particle to spawn is: its type and any parameters. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
