package com.renronix.allayfolks.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A short-lived mushroom: it springs up step by step to its {@link #TOP} growth, stands for
 * {@link #LIFE} ticks, then wilts back down step by step and vanishes. It needs a sturdy block below.
 */
public class FairyMushroomBlock extends Block {
    /** Current growth stage, 0..2. */
    public static final IntegerProperty GROWTH = IntegerProperty.create("growth", 0, 2);
    /** The growth stage the mushroom springs up to. */
    public static final IntegerProperty TOP = IntegerProperty.create("top", 0, 2);
    /** Set once fully grown; the mushroom then shrinks away. */
    public static final BooleanProperty WILTING = BooleanProperty.create("wilting");
    /** Brown variant. */
    public static final BooleanProperty BROWN = BooleanProperty.create("brown");

    /**
     * Ticks between steps, both when growing and when wilting.
     */
    private static final int GROW_STEP = 6;
    /** Ticks the mushroom stands at full growth before it wilts. */
    public static final int LIFE = 1160;
    /**
     * The shape is 10 sixteenths wide, centred, and 10 tall.
     */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 10, 13);

    public FairyMushroomBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(GROWTH, 0)
                .setValue(TOP, 0)
                .setValue(WILTING, false)
                .setValue(BROWN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GROWTH, TOP, WILTING, BROWN);
    }

    /** Spring up to {@code top} (0..2). {@code delay} postpones the first step — pass a per-mushroom spread. */
    public void plant(ServerLevel level, BlockPos pos, int top, boolean brown, int delay) {
        level.setBlock(pos, defaultBlockState().setValue(TOP, top).setValue(BROWN, brown), Block.UPDATE_ALL);
        // With top 0 the mushroom is already full grown, so its first tick waits LIFE. Otherwise
        // growth starts after delay. For top 2 the block is gone delay + 6 + 1160 + 18 ticks after
        // planting.
        level.scheduleTick(pos, this, (top == 0 ? LIFE : 0) + delay);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int growth = state.getValue(GROWTH);
        if (state.getValue(WILTING)) {
            // Wilting reaches growth 0 and then takes one more step to vanish.
            if (growth == 0) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            } else {
                level.setBlock(pos, state.setValue(GROWTH, growth - 1), Block.UPDATE_CLIENTS);
                level.scheduleTick(pos, this, GROW_STEP);
            }
        } else if (growth < state.getValue(TOP)) {
            level.setBlock(pos, state.setValue(GROWTH, growth + 1), Block.UPDATE_CLIENTS);
            // Reaching top starts the LIFE wait.
            level.scheduleTick(pos, this, growth + 1 == state.getValue(TOP) ? LIFE : GROW_STEP);
        } else {
            // Being at top means LIFE is over, so wilting starts and its first shrink comes
            // GROW_STEP later.
            level.setBlock(pos, state.setValue(WILTING, true), Block.UPDATE_CLIENTS);
            level.scheduleTick(pos, this, GROW_STEP);
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Needs a sturdy top face directly below.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Only a change below is checked. Losing support turns the mushroom straight into air.
        return direction == Direction.DOWN && !canSurvive(state, level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }
}
