package com.renronix.allayfolks.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

/**
 * Bedtime: while its player sleeps, a following allay lies in its little bed beside the player's
 * bed, level with the bed's head and facing up it, in its sleepwear; it gets up with the player.
 */
final class AllayBedtime {
    /** Half the little bed's width: its side lies flush against the bed's. */
    private static final double HALF_WIDTH = 0.225;
    /** From the allay to the little bed's head end. */
    private static final double TO_HEAD_END = 0.55;
    /** Close enough to the spot to lie down. */
    private static final double LIE_DOWN_DISTANCE = 1.0;

    private final AbstractModAllay allay;
    /** Where it lies, while it does. */
    @Nullable
    private Vec3 lying;

    AllayBedtime(AbstractModAllay allay) {
        this.allay = allay;
    }

    boolean inBed() {
        return lying != null;
    }

    /** Returns true while bedtime holds the allay: going to bed or lying in it. */
    boolean tick(Player owner) {
        AbstractModAllay allay = this.allay;
        BlockPos head = owner.isSleeping() ? owner.getSleepingPos().get() : null;
        BlockState bed = head == null ? null : allay.level().getBlockState(head);
        Vec3 spot = bed != null && bed.getBlock() instanceof BedBlock && bed.getValue(BedBlock.PART) == BedPart.HEAD
                ? spot(allay.level(), head, bed.getValue(BedBlock.FACING), owner.getY()) : null;
        if (spot == null) {
            if (lying != null) {
                lying = null;
                allay.setSitting(false);
            }
            return false;
        }
        Direction facing = bed.getValue(BedBlock.FACING);
        if (lying == null && allay.position().distanceTo(spot) > LIE_DOWN_DISTANCE) {
            if (allay.tickCount % 10 == 0) {
                allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(spot, 1.0F, 0));
            }
            return true;
        }
        lying = spot;
        allay.getNavigation().stop();
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.setDeltaMovement(Vec3.ZERO);
        allay.snapTo(spot.x, spot.y, spot.z, facing.toYRot(), 0);
        allay.yBodyRot = facing.toYRot();
        allay.setYHeadRot(facing.toYRot());
        allay.setSitting(true);
        allay.setSleepwear(true);
        return true;
    }

    /**
     * Beside the bed's head, on its clockwise side and then the other, else past its foot; only
     * where that block is free. Null when the bed is walled in.
     */
    @Nullable
    private static Vec3 spot(Level level, BlockPos head, Direction facing, double y) {
        Vec3 headCentre = Vec3.atCenterOf(head);
        for (Direction side : new Direction[]{facing.getClockWise(), facing.getCounterClockWise()}) {
            if (free(level, head.relative(side))) {
                // The little bed's head end meets the bed's, and its side meets the bed's side.
                Vec3 at = headCentre.add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(0.5 - TO_HEAD_END))
                        .add(Vec3.atLowerCornerOf(side.getUnitVec3i()).scale(0.5 + HALF_WIDTH));
                return new Vec3(at.x, y, at.z);
            }
        }
        BlockPos foot = head.relative(facing.getOpposite());
        if (!free(level, foot.relative(facing.getOpposite()))) return null;
        // Past the foot, its head end against the bed's foot.
        Vec3 at = Vec3.atCenterOf(foot).add(Vec3.atLowerCornerOf(facing.getUnitVec3i()).scale(-0.5 - TO_HEAD_END));
        return new Vec3(at.x, y, at.z);
    }

    private static boolean free(Level level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
