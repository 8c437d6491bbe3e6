package com.renronix.allayfolks.client;

import com.renronix.allayfolks.item.PanFluteNote;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.RandomSource;

/**
 * A single note drifting up from a pan-flute, tinted with the note's colour.
 * It rises and sways, grows to full size early on and fades out near the end
 * of its short life. Rendered translucent and at full brightness.
 */
public class PanFluteNoteParticle extends SingleQuadParticle {

    // Base lifetime in ticks; up to five more are added at random.
    private static final int LIFE = 28;

    private final float size;

    private final float swayPhase;

    PanFluteNoteParticle(ClientLevel level, double x, double y, double z,
                         double dx, double dy, double dz, int colour,
                         SpriteSet sprites, RandomSource random) {

        // The sprite is picked at random from the set, once.
        super(level, x, y, z, sprites.get(random));
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // Lifetime of 28 to 33 ticks.
        this.lifetime = LIFE + this.random.nextInt(6);
        this.gravity = 0.0F;
        // Without physics, the note passes through blocks.
        this.hasPhysics = false;
        this.friction = 0.86F;

        // Full size is 0.15 to 0.18, and the note starts at 40% of it.
        this.size = 0.15F + this.random.nextFloat() * 0.03F;
        this.quadSize = this.size * 0.4F;
        // A random phase of about 2π, so notes spawned together don't sway in step.
        this.swayPhase = this.random.nextFloat() * 6.28F;

        this.setColor(((colour >> 16) & 0xFF) / 255.0F,
                ((colour >> 8) & 0xFF) / 255.0F,
                (colour & 0xFF) / 255.0F);
    }

    /**
     * Each tick the note is pushed upward, nudged sideways by a sine sway,
     * grows towards full size and, late in its life, fades out.
     */
    @Override
    public void tick() {

        super.tick();

        // The note may have been removed by super.tick() once its age reached its lifetime.
        if (removed) return;

        float t = (float) age / (float) lifetime;

        // This push, combined with friction 0.86, settles the rise at about 0.0035 / 0.14 = 0.025
        // blocks per tick.
        this.yd += 0.0035;

        // Sway of ±0.012, with a period of about 14 ticks. x and z move in opposite directions, so
        // the note sways diagonally.
        double sway = Math.sin(age * 0.45 + this.swayPhase) * 0.012;
        this.xd += sway * 0.3;
        this.zd -= sway * 0.3;

        // Reaches full size at t = 0.12, only a few ticks in.
        this.quadSize = this.size * Math.min(1.0F, 0.4F + t * 5.0F);

        // Hold full alpha for the first 60% of the lifetime, then fade
        // linearly to zero.
        this.alpha = t < 0.60F ? 1.0F
                : Math.max(0.0F, 1.0F - (t - 0.60F) / 0.40F);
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

    /** Creates notes tinted with the colour carried by the particle options. */
    public static class Provider implements ParticleProvider<PanFluteNote> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {

            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(PanFluteNote note, ClientLevel level,
                                      double x, double y, double z,
                                      double dx, double dy, double dz,
                                      RandomSource random) {

            return new PanFluteNoteParticle(level, x, y, z, dx, dy, dz,
                    note.colour(), this.sprites, random);
        }
    }
}
