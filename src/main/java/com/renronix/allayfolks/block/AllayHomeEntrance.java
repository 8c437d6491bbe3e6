package com.renronix.allayfolks.block;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * A block an Allay can use as the way into and out of its home. Each block that implements this
 * answers for itself where the way out is and how it opens.
 */
public interface AllayHomeEntrance {
    /**
     * Opens the entrance so the Allay can pass through.
     */
    void openEntrance(Level level, BlockPos pos, BlockState state);

    /**
     * The block space the Allay leaves into.
     */
    BlockPos exitSpace(BlockPos pos, BlockState state);

    /**
     * The point the Allay is placed at when it comes out of this block.
     *
     * @param entering whether the Allay is entering rather than leaving
     */
    Vec3 exitPoint(BlockPos pos, BlockState state, AbstractModAllay allay, boolean entering);

    /** The way out: the block's FACING if it has one, otherwise up. */
    default Direction exitDirection(BlockState state) {
        // FACING covers all six directions, so a block with it can send the Allay out sideways or
        // down. A block with only HORIZONTAL_FACING still sends it up here.
        return state.hasProperty(BlockStateProperties.FACING)
                ? state.getValue(BlockStateProperties.FACING)
                : Direction.UP;
    }

    /**
     * The yaw the Allay faces when it comes out: the horizontal way out, or the block's horizontal
     * facing, or else the Allay's own yaw.
     */
    default float exitYaw(BlockState state, AbstractModAllay allay) {
        // A vertical way out has no yaw, so fall back to HORIZONTAL_FACING if the block has it.
        Direction out = exitDirection(state).getAxis().isHorizontal()
                ? exitDirection(state)
                : (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : null);
        // With no horizontal way out and no horizontal facing, the Allay keeps the yaw it already
        // has.
        return out != null ? out.toYRot() : allay.getYRot();
    }

}
