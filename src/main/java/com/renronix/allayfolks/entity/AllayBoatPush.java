package com.renronix.allayfolks.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An allay that pushes boats holds the stern of its owner's boat while the
 * owner steers it through water, and breaks light blocks in the boat's way.
 * The bow-side counterpart is {@link AllayBoatMelt}.
 */
public final class AllayBoatPush {
    /** Blocks a pushed boat breaks. */
    public static final TagKey<Block> BREAKS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("allayfolks", "boat_pushed_breaks"));

    /** Blocks a pushed boat never breaks. Wins over everything else. */
    public static final TagKey<Block> KEEPS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("allayfolks", "boat_pushed_keeps"));

    /** Blocks whose whole shape stays at or below this height count as floating plants. */
    private static final double FLOATING_MAX_HEIGHT = 0.25D;

    /** Push acceleration per tick. */
    public static final double PUSH_ACCEL = 0.015D;

    /** Distance within which they'll join a boat. */
    private static final double JOIN_RANGE = 14.0D;
    /** How far behind the boat's centre the allay pushes. */
    private static final double STERN_DISTANCE = 1.2D;
    /** Height of the push point relative to the boat's position. */
    private static final double STERN_HEIGHT = -0.13D;

    /** The push point behind a boat at the given position and yaw. */
    public static Vec3 sternOf(Vec3 position, float yaw) {
        // The stern is 1.2 blocks behind the position along the facing and 0.13 below it.
        return position.subtract(Vec3.directionFromRotation(0.0F, yaw).scale(STERN_DISTANCE))
                .add(0.0D, STERN_HEIGHT, 0.0D);
    }

    /** Within this distance of the stern the allay counts as pushing. */
    private static final double AT_STERN = 2.2D;
    /** Share of the gap to the stern closed each tick. */
    private static final double CATCH_UP = 0.35D;
    /** Top speed, in blocks per tick. */
    private static final double MAX_SPEED = 1.3D;
    /** Boat speed above which blocks get broken and the water splashes. */
    private static final double MOVING = 0.04D;

    /** How far ahead of the boat blocks get broken. */
    private static final double BREAK_REACH = 1.0D;

    private final AbstractModAllay allay;

    /** The boat's position last tick, to follow its movement. */
    @Nullable
    private Vec3 lastBoatPos;

    AllayBoatPush(AbstractModAllay allay) {
        this.allay = allay;
    }

    /** One tick of boat duty: holds the stern of the owner's boat and pushes.
     *  Returns whether the allay rode this tick. */
    boolean tick(@Nullable Player pilot) {
        AbstractModAllay me = this.allay;
        AbstractBoat boat = null;
        if (pilot != null && pilot.getVehicle() instanceof AbstractBoat vehicle && vehicle.getControllingPassenger() == pilot) {
            boat = vehicle;
        }
        // stop() also clears the pushing flag, so an allay that leaves duty does not keep showing
        // as pushing.
        if (boat == null || !me.pushesBoats() || !inWater(boat) || !mayPush(me, pilot) || me.distanceToSqr(boat) > JOIN_RANGE * JOIN_RANGE) {
            stop();
            return false;
        }

        Vec3 yaw = Vec3.directionFromRotation(0.0F, boat.getYRot());
        Vec3 stern = sternOf(boat.position(), boat.getYRot());
        Vec3 drift = this.lastBoatPos == null ? Vec3.ZERO : boat.position().subtract(this.lastBoatPos);
        this.lastBoatPos = boat.position();
        // Horizontal speed in blocks per tick; bobbing up and down does not count as moving.
        double speed = drift.horizontalDistance();

        me.getNavigation().stop();
        me.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // As with the bow in AllayBoatMelt, drift keeps pace and CATCH_UP closes 35% of the
        // remaining gap each tick.
        Vec3 velocity = drift.add(stern.subtract(me.position()).scale(CATCH_UP));
        if (velocity.length() > MAX_SPEED) {
            velocity = velocity.normalize().scale(MAX_SPEED);
        }
        me.setDeltaMovement(velocity);
        // Face the way the boat faces.
        me.setYRot(boat.getYRot());
        me.yBodyRot = boat.getYRot();
        me.setYHeadRot(boat.getYRot());

        // Only within 2.2 blocks of the stern does the allay count as pushing. A farther allay
        // still flies there, but gives no boon and breaks nothing.
        boolean atStern = me.position().distanceToSqr(stern) <= AT_STERN * AT_STERN;
        // This is set every tick, so the flag drops as soon as the allay falls behind.
        me.setPushingBoat(atStern);
        if (atStern) {
            // This is called every tick at the stern; topUp only renews an effect when it runs
            // low, so it is not re-added each tick.
            AllayBoons.give(pilot, AllayBoons.Boon.BOAT_PUSH);
        }
        // Breaking and splashing need a boat moving faster than 0.04 blocks per tick; a boat held
        // still by the allay breaks nothing.
        if (atStern && speed > MOVING && me.level() instanceof ServerLevel level) {
            breakAhead(level, boat, yaw);
            level.sendParticles(ParticleTypes.BUBBLE, stern.x, stern.y + 0.2D, stern.z, 3, 0.2D, 0.15D, 0.2D, 0.05D);
            // Splash particles appear on every third tick only.
            if (me.tickCount % 3 == 0) {
                level.sendParticles(ParticleTypes.SPLASH, stern.x, boat.getY() + 0.1D, stern.z, 3, 0.25D, 0.0D, 0.25D, 0.1D);
            }
        }
        return true;
    }

    /** Lets go of the boat, if holding one. */
    void stop() {
        // It acts only after a tick that rode, so calling it every idle tick does not resend the
        // pushing flag.
        if (this.lastBoatPos != null) {
            this.lastBoatPos = null;
            this.allay.setPushingBoat(false);
        }
    }

    /** Whether the boat is in water. */
    static boolean inWater(AbstractBoat boat) {
        // Either check is enough. The fluid lookup also covers a boat whose own water check is
        // false, as long as its block holds water.
        return boat.isInWater() || boat.level().getFluidState(boat.blockPosition()).is(FluidTags.WATER);
    }

    /**
     * Shared boat-duty gates, also used by {@link AllayBoatMelt}: a living,
     * tame allay of this player that is free of every other task.
     */
    static boolean mayPush(AbstractModAllay a, Player pilot) {
        // Every gate must hold. An allay ordered to stay still qualifies if it is carrying for its
        // owner.
        return a.isAlive()
                && a.isTame()
                && a.isOwnedBy(pilot)
                && !a.isPerched()
                && (!a.isOrderedToStay() || a.isCarryingForOwner())
                && !a.isSitting()
                && !a.isPassenger()
                && !a.isFighting()
                && !a.isFrightened()
                && !a.isHeadingHome()
                && !a.isSleeping()
                && !a.isDancing()
                && !a.isGuiding()
                && !a.isJoyriding()
                && !a.isCurious()
                && !a.isStationActive()
                && !a.hasJob()
                && !a.isLeashed()
                && !a.hasDeathMemory();
    }

    /**
     * Breaks what's in the boat's way: the boat's box moved ahead, a little
     * wider and one block taller.
     */
    private static void breakAhead(ServerLevel level, AbstractBoat boat, Vec3 yaw) {
        // The box is moved one block ahead, widened 0.2 on the world X and Z axes rather than
        // relative to the boat, and extended one block up.
        AABB reach = boat.getBoundingBox()
                .move(yaw.scale(BREAK_REACH))
                .inflate(0.2D, 0.0D, 0.2D)
                .expandTowards(0.0D, 1.0D, 0.0D);
        // Both corner blocks are included. The yielded position is reused between iterations, so
        // it must not be kept past one step.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(reach.minX, reach.minY, reach.minZ),
                BlockPos.containing(reach.maxX, reach.maxY, reach.maxZ))) {
            if (breaks(level, pos, level.getBlockState(pos))) {
                // The block drops its items, with the boat as the breaking entity.
                level.destroyBlock(pos, true, boat);
            }
        }
    }

    /**
     * Whether a pushed boat breaks this block: never air or KEEPS, always
     * BREAKS, otherwise only floating plants ({@link #isFloatingPlant}).
     */
    public static boolean breaks(Level level, BlockPos pos, BlockState state) {
        // KEEPS is checked before BREAKS, so a block in both tags is kept.
        return !state.isAir() && !state.is(KEEPS) && (state.is(BREAKS) || isFloatingPlant(level, pos, state));
    }

    /** A flat, instantly broken, dry block without block entity sitting on water, such as a lily pad. */
    public static boolean isFloatingPlant(Level level, BlockPos pos, BlockState state) {
        // This rejects blocks holding fluid (waterlogged), blocks with a block entity, and any
        // block that takes time to break.
        if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity() || state.getDestroySpeed(level, pos) != 0.0F) {
            return false;
        }
        // It has to sit on water.
        if (!level.getFluidState(pos.below()).is(FluidTags.WATER)) {
            return false;
        }
        VoxelShape shape = state.getShape(level, pos);
        // An empty shape is excluded, so a block with no outline never counts even when it is
        // flat.
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) <= FLOATING_MAX_HEIGHT;
    }

}
