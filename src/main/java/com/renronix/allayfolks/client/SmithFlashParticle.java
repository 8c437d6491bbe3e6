package com.renronix.allayfolks.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * The flash of a hard hammer blow on the anvil: a bright star that pops up at full size and shrinks and fades
 * within a few ticks. It stays where it was struck and is drawn at full brightness.
 */
public class SmithFlashParticle extends SingleQuadParticle {

    // Lifetime in ticks.
    private static final int LIFE = 4;

    private final float size;

    SmithFlashParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, RandomSource random) {
        super(level, x, y, z, sprites.get(random));
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
        this.lifetime = LIFE;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        // 0.25 to 0.3 across, a little bigger than a crit spark.
        this.size = 0.25F + this.random.nextFloat() * 0.05F;
        this.quadSize = this.size;
        // Warm white, like hot metal.
        this.setColor(1.0F, 0.95F, 0.8F);
    }

    /** Shrinks to half size and fades out over its short life. */
    @Override
    public void tick() {
        super.tick();
        if (removed) return;
        float t = (float) age / (float) lifetime;
        this.quadSize = this.size * (1.0F - t * 0.5F);
        this.alpha = 1.0F - t;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Block and sky light both at 15, which means full brightness.
        return 15 << 20 | 15 << 4;
    }

    /** Makes a flash with a sprite picked from the set. */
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
            return new SmithFlashParticle(level, x, y, z, this.sprites, random);
        }
    }
}
