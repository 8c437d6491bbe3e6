// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** Makes the particle for one set of options at a place with a motion. */
public interface ParticleProvider<T> {
    Particle createParticle(T options, ClientLevel level, double x, double y, double z,
            double dx, double dy, double dz, RandomSource random);
}
