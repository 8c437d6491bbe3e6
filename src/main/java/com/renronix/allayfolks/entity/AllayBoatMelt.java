package com.renronix.allayfolks.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The counterpart of {@link AllayBoatPush} at the other end of the boat: an
 * allay that melts boat ice flies at the bow of its owner's boat and clears
 * {@link net.minecraft.world.level.block.IceBlock}s and blocks tagged
 * {@code #allayfolks:boat_melts} from the boat's path.
 */
public final class AllayBoatMelt {
    /** Blocks melted away besides ice. */
    public static final TagKey<Block> MELTS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("allayfolks", "boat_melts"));

    /** How many blocks above the boat's level get cleared. */
    private static final int MELT_UP = 3;
    /** Distance within which the allay joins a boat. */
    private static final double JOIN_RANGE = 14.0D;
    /** Where the allay flies: ahead of the boat's centre and above it. */
    private static final double BOW_DISTANCE = 1.8D;
    private static final double BOW_HEIGHT = 0.9D;
    /** Share of the gap to the bow closed each tick. */
    private static final double CATCH_UP = 0.35D;
    /** Top speed, in blocks per tick. */
    private static final double MAX_SPEED = 1.3D;

    /** How close to the boat the allay must be to melt. */
    private static final double MELT_RANGE = 6.0D;
    /**
     * The sampled area runs MELT_FROM to MELT_TO blocks ahead along the boat's facing.
     */
    private static final double MELT_FROM = 1.0D;
    private static final double MELT_TO = 3.0D;
    /**
     * It spans MELT_SIDE to either side, with samples MELT_STEP apart. That makes 5 by 5 columns,
     * each checked over 4 heights, so up to 100 lookups a tick.
     */
    private static final double MELT_SIDE = 1.0D;
    private static final double MELT_STEP = 0.5D;

    private final AbstractModAllay allay;

    /** The boat's position last tick, to follow its movement. */
    @Nullable
    private Vec3 lastBoatPos;

    /**
     * Each instance serves one allay for its whole life, and keeps per-boat state in lastBoatPos.
     */
    AllayBoatMelt(AbstractModAllay allay) {
        this.allay = allay;
    }

    /**
     * One tick of boat duty: flies at the bow of the owner's boat and melts
     * what lies ahead. Returns whether the allay rode this tick.
     */
    boolean tick(@Nullable Player pilot) {
        AbstractModAllay me = this.allay;
        AbstractBoat boat = null;
        // Only the player steering counts; riding as a passenger in someone else's boat gives no
        // boat.
        if (pilot != null && pilot.getVehicle() instanceof AbstractBoat vehicle && vehicle.getControllingPassenger() == pilot) {
            boat = vehicle;
        }
        // Any failed gate clears lastBoatPos, so the next tick that joins a boat starts with zero
        // drift instead of a jump from an old position.
        if (boat == null || !me.meltsBoatIce() || !AllayBoatPush.inWater(boat) || !AllayBoatPush.mayPush(me, pilot) || me.distanceToSqr(boat) > JOIN_RANGE * JOIN_RANGE) {
            this.lastBoatPos = null;
            return false;
        }

        // With pitch 0 this is a horizontal unit vector pointing where the boat faces.
        Vec3 yaw = Vec3.directionFromRotation(0.0F, boat.getYRot());
        Vec3 bow = boat.position().add(yaw.scale(BOW_DISTANCE)).add(0.0D, BOW_HEIGHT, 0.0D);
        // The boat's movement since last tick is added in full, so the allay keeps pace and
        // CATCH_UP only closes the remaining gap. For example, 2 blocks off the bow, 0.7 of it is
        // closed this tick.
        Vec3 drift = this.lastBoatPos == null ? Vec3.ZERO : boat.position().subtract(this.lastBoatPos);
        this.lastBoatPos = boat.position();

        // Navigation and the walk target are dropped so the brain does not steer against the
        // velocity set below.
        me.getNavigation().stop();
        me.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        Vec3 velocity = drift.add(bow.subtract(me.position()).scale(CATCH_UP));
        // The cap keeps the direction; a velocity of length 2.0 becomes 1.3.
        if (velocity.length() > MAX_SPEED) {
            velocity = velocity.normalize().scale(MAX_SPEED);
        }
        me.setDeltaMovement(velocity);
        me.setYRot(boat.getYRot());
        me.yBodyRot = boat.getYRot();
        me.setYHeadRot(boat.getYRot());

        // Only melt while close to the boat.
        if (me.distanceToSqr(boat) <= MELT_RANGE * MELT_RANGE && me.level() instanceof ServerLevel level) {
            meltAhead(level, boat, yaw);
        }
        return true;
    }

    /** Clears ice and tagged blocks ahead of the boat, from the boat's level up. */
    private void meltAhead(ServerLevel level, AbstractBoat boat, Vec3 yaw) {
        // The facing turned a quarter turn in the horizontal plane; it is still unit length, so
        // aside is in blocks.
        Vec3 hand = new Vec3(-yaw.z, 0.0D, yaw.x);
        // The block row holding the boat's bottom.
        int ice = Mth.floor(boat.getBoundingBox().minY);
        boolean hit = false;
        for (double along = MELT_FROM; along <= MELT_TO; along += MELT_STEP) {
            for (double aside = -MELT_SIDE; aside <= MELT_SIDE; aside += MELT_STEP) {
                Vec3 column = boat.position().add(yaw.scale(along)).add(hand.scale(aside));
                for (int y = ice; y <= ice + MELT_UP; y++) {
                    // Samples 0.5 apart can land in the same block twice; after the first hit it
                    // is water or air, no longer ice.
                    BlockPos pos = BlockPos.containing(column.x, y, column.z);
                    BlockState state = level.getBlockState(pos);
                    if (state.getBlock() instanceof IceBlock || state.is(MELTS)) {
                        // At the boat's level the block turns to water, keeping the lane open; above it, air.
                        level.setBlockAndUpdate(pos, y == ice ? IceBlock.meltsInto() : Blocks.AIR.defaultBlockState());
                        level.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, 3, 0.3D, 0.1D, 0.3D, 0.02D);
                        hit = true;
                    }
                }
            }
        }
        // One sound per tick, however many blocks melted; the pitch ranges from 1.4 to 1.8.
        if (hit) {
            this.allay.playSound(SoundEvents.FIRE_EXTINGUISH, 0.4F, 1.4F + this.allay.getRandom().nextFloat() * 0.4F);
        }
    }

}
