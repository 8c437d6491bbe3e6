package com.renronix.allayfolks.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * A drop of slime from a slime lantern: it hangs a moment, then falls until it lands or its life runs out.
 * Slime green and a little see-through.
 */
public class SlimeDripParticle extends SingleQuadParticle {

    // Ticks the drop hangs before it falls.
    private static final int HANG = 10;
    // Base lifetime in ticks; up to ten more are added at random.
    private static final int LIFE = 40;

    SlimeDripParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, RandomSource random) {
        super(level, x, y, z, sprites.get(random));
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
        this.lifetime = LIFE + this.random.nextInt(11);
        // No pull while it hangs; tick turns gravity on.
        this.gravity = 0.0F;
        this.hasPhysics = true;
        this.quadSize = 0.06F + this.random.nextFloat() * 0.02F;
        this.setColor(0.45F, 0.85F, 0.35F);
        this.alpha = 0.85F;
    }

    /** Hangs for a moment, then falls; a drop that has landed is gone. */
    @Override
    public void tick() {
        super.tick();
        if (removed) return;
        if (age == HANG) this.gravity = 1.0F;
        if (age > HANG && this.onGround) this.remove();
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    /** Makes a drop with a sprite picked from the set. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                      double x, double y, double z,
                                      double dx, double dy, double dz,
                                      RandomSource random) {
            return new SlimeDripParticle(level, x, y, z, this.sprites, random);
        }
    }
}
