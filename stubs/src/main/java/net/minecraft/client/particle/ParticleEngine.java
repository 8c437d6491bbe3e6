// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** Runs the client's particles; the stand-in keeps only the level they belong to. */
public class ParticleEngine {
    private ClientLevel level;

    /** A new level drops every particle of the old one. */
    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    /** Makes a particle type's provider from the sprites loaded for it. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
