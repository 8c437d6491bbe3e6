/*
 * Defines a thin hanging block that stays up only under another braided vine, a chain or a sturdy
 * underside, and keeps TIP true on the lowest block of each run. Placement sets TIP from the block
 * below. updateShape removes the vine when the block above stops holding it and resets TIP
 * whenever the block below changes, so breaking the top block brings the run beneath it down one
 * update at a time.
 */
package com.renronix.allayfolks.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A braided vine hangs like a chain from whatever holds it up; only its lowest block is a
 * {@link #TIP}. Allay lanterns hang from it.
 */
public class BraidedVineBlock extends Block {
    /** The lowest block of the hanging vine. */
    public static final BooleanProperty TIP = BooleanProperty.create("tip");

    /**
     * Three pixels thick, centred, full height.
     */
    private static final VoxelShape SHAPE = Block.box(6.5, 0, 6.5, 9.5, 16, 9.5);

    public BraidedVineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(TIP, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        // TIP is false when another vine already hangs directly below.
        return defaultBlockState().setValue(TIP, !(context.getLevel().getBlockState(pos.below()).getBlock() instanceof BraidedVineBlock));
    }

    /** Held up by a vine or a chain above, or by a sturdy underside. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState above = level.getBlockState(pos.above());
        // A chain above holds it whatever the chain's shape.
        return above.getBlock() instanceof BraidedVineBlock || above.getBlock() instanceof ChainBlock
                || above.isFaceSturdy(level, pos.above(), Direction.DOWN);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Only a change above can take it down; removal here updates the vine below, which then
        // fails the same check.
        if (direction == Direction.UP && !canSurvive(state, level, pos)) return Blocks.AIR.defaultBlockState();
        // Adding a vine below clears TIP; removing it sets TIP again.
        if (direction == Direction.DOWN) return state.setValue(TIP, !(neighbor.getBlock() instanceof BraidedVineBlock));
        return state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
