package com.renronix.allayfolks.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.registry.ModParticles;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * One note rising from the pan-flute, carrying the pipe that played it; the
 * pipe picks the note's colour.
 */
public record PanFluteNote(int pipe) implements ParticleOptions {

    /**
     * Decoding goes through the constructor, so saved pipes are clamped as well.
     */
    public static final MapCodec<PanFluteNote> CODEC = Codec.INT.fieldOf("pipe")
            .xmap(PanFluteNote::new, PanFluteNote::pipe);
    // Decoding goes through the constructor, so decoded pipes are clamped too.
    public static final StreamCodec<ByteBuf, PanFluteNote> STREAM_CODEC = ByteBufCodecs.VAR_INT
            .map(PanFluteNote::new, PanFluteNote::pipe);

    /** Clamps the pipe to 0..4 so it is always a valid colour index. */
    public PanFluteNote {
        // For example, pipe 7 becomes 4 and pipe -2 becomes 0.
        pipe = Math.max(0, Math.min(4, pipe));
    }

    @Override
    public ParticleType<?> getType() {
        return ModParticles.PAN_FLUTE_NOTE.get();
    }

    public int colour() {
        // Indexing relies on the constructor's clamp to 0..4.
        return PanFluteSongs.COLOURS[pipe];
    }

    /** A note from a held flute: spawned in front of the mouth, drifting forward. */
    public static void fromFlute(ServerLevel level, LivingEntity player, int pipe) {
        Vec3 look = player.getLookAngle();
        // Offset sideways toward the hand that holds the flute.
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();
        // True when the flute is in the right arm: the main hand of a right-handed player or the
        // offhand of a left-handed one.
        boolean rightHand = (player.getUsedItemHand() == InteractionHand.MAIN_HAND)
                == (player.getMainArm() == HumanoidArm.RIGHT);
        // The note appears 0.55 ahead of the eyes, 0.12 down and 0.12 toward the holding hand.
        Vec3 pos = player.getEyePosition().add(look.scale(0.55))
                .add(right.scale(rightHand ? 0.12 : -0.12)).add(0, -0.12, 0);
        double spread = (level.getRandom().nextDouble() - 0.5) * 0.03;
        // With a count of 0, the three offsets are the note's velocity, scaled by the final 1.0,
        // and not a random spread.
        level.sendParticles(new PanFluteNote(pipe), pos.x, pos.y, pos.z, 0,
                look.x * 0.11 + right.x * spread, look.y * 0.11 + 0.035, look.z * 0.11 + right.z * spread, 1.0);
    }

    /** A note from a singing allay, rising above her head. */
    public static void fromAllay(ServerLevel level, Entity allay, int pipe) {
        double spread = (level.getRandom().nextDouble() - 0.5) * 0.04;
        // The x and z drift take opposite signs, so the note sways along one diagonal as it rises.
        level.sendParticles(new PanFluteNote(pipe), allay.getX(),
                allay.getY() + allay.getBbHeight() + 0.1, allay.getZ(), 0, spread, 0.06, -spread, 1.0);
    }

    /** The particle type of the note. */
    public static final class Type extends ParticleType<PanFluteNote> {
        public Type() {
            super(false);
        }

        @Override
        public MapCodec<PanFluteNote> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, PanFluteNote> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
