package com.renronix.allayfolks.block;

import com.renronix.allayfolks.registry.ModBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Client-side state of a cloud: its fade with decay, its swell when first drawn, and its drifting wisps. */
public class CloudBlockEntity extends BlockEntity {
    /** How long a just-born cloud takes to swell into its form. */
    private static final float GROW_TICKS = 7;

    /**
     * Stays -1 until grow() first runs, which fixes the birth time.
     */
    private long bornAt = -1;
    /** The decay stage last seen and the game time it appeared. */
    private int shownAge = -1;
    private long ageSince;

    public CloudBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.CLOUD.get(), pos, state);
    }

    /**
     * How opaque the cloud is this frame, 0..1: full while fresh, easing down by a third over each
     * decay step.
     */
    public float visible(float partialTick) {
        int age = getBlockState().getValue(CloudBlock.AGE);
        Level level = this.level;
        // Without a level, time reads as 0.
        long now = level == null ? 0L : level.getGameTime();
        // The first call, or any change in age, restarts the fade clock.
        if (age != shownAge) {
            shownAge = age;
            ageSince = now;
        }
        if (age == 0) return 1f;
        // t climbs from 0 to 1 over FADE_STEP ticks after the age changes.
        float t = Mth.clamp((now - ageSince + partialTick) / CloudBlock.FADE_STEP, 0f, 1f);
        // Each stage fades by a third: age 1 goes from 1 to 2/3, and age 3 from 1/3 to 0. Halfway
        // through age 2 this gives 1 - 1.5/3 = 0.5.
        return 1f - (age - 1 + t) / 3f;
    }

    /**
     * Now and then lets a wisp of smoke drift off one of the cloud's unjoined sides; more often once
     * the cloud has started to decay.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, CloudBlockEntity cloud) {
        RandomSource random = level.getRandom();
        int age = state.getValue(CloudBlock.AGE);
        // Chance per tick is 1.5% for a fresh cloud and 6% once it has started to decay.
        if (random.nextFloat() >= (age == 0 ? 0.015f : 0.06f)) return;
        Direction side = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        // A joined side gives no wisp, so smoke only leaves the outer edge of a drift.
        if (state.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(side))) return;
        double along = random.nextDouble() - 0.5;
        // Wisps start 0.45 out from the centre toward the face, spread up to ±0.4 along it.
        double x = pos.getX() + 0.5 + side.getStepX() * 0.45 + (side.getStepX() == 0 ? along * 0.8 : 0.0);
        double z = pos.getZ() + 0.5 + side.getStepZ() * 0.45 + (side.getStepZ() == 0 ? along * 0.8 : 0.0);
        // Height starts inside the occupied half: 0.6 up for upper and 0.1 for lower, plus 0 to
        // 0.3.
        double y = pos.getY() + (state.getValue(CloudBlock.UPPER) ? 0.6 : 0.1) + random.nextDouble() * 0.3;
        level.addParticle(ParticleTypes.WHITE_SMOKE, x, y, z, side.getStepX() * 0.012, 0.006, side.getStepZ() * 0.012);
    }

    /** Swell scale, from 0.35 up to 1 over {@link #GROW_TICKS} after the cloud is first drawn. */
    public float grow(float partialTick) {
        long now = level == null ? 0L : level.getGameTime();
        // The birth time is recorded when first drawn, not when the block is placed.
        if (bornAt < 0) bornAt = now;
        float t = (now - bornAt + partialTick) / GROW_TICKS;
        if (t >= 1f) return 1f;
        float c = 1.70158f; // the classic back-ease: a confident little puff past full, then settle
        float u = t - 1f;
        // This runs 0.35 at t=0 to 1 at t=1 and overshoots between. At t=0.7 it gives about 1.05.
        return 0.35f + 0.65f * (1f + (c + 1f) * u * u * u + c * u * u);
    }
}
