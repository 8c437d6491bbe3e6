package com.renronix.allayfolks.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A crust over lava that ages on a timer and turns back into lava after its last stage, or at once
 * when a player breaks it.
 */
public class LavaCrustBlock extends Block {
    /** Crust age; at 3 the next tick turns it back into lava. */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    /** Base ticks between age steps; a random 0..9 is added each time. */
    private static final int AGE_STEP = 30;

    public LavaCrustBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    /** Sets a fresh crust and starts it aging. */
    public void harden(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, defaultBlockState(), Block.UPDATE_ALL);
        // Each stage lasts 30 to 39 ticks, so an untouched crust becomes lava after 120 to 156
        // ticks.
        level.scheduleTick(pos, this, AGE_STEP + level.getRandom().nextInt(10));
    }

    /**
     * Puts the crust at its last stage so it turns into lava after {@code delay} ticks.
     */
    public void giveWay(ServerLevel level, BlockPos pos, int delay) {
        // Any crust here is forced to age 3, whatever stage it had reached.
        level.setBlock(pos, defaultBlockState().setValue(AGE, 3), Block.UPDATE_CLIENTS);
        level.getBlockTicks().clearArea(new BoundingBox(pos));
        level.scheduleTick(pos, this, delay);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.getValue(AGE);
        // This setBlockAndUpdate also notifies neighbours, so the new lava can flow.
        if (age >= 3) {
            // the crust relents and becomes what's underneath — bare, hot lava
            level.setBlockAndUpdate(pos, Blocks.LAVA.defaultBlockState());
        } else {
            level.setBlock(pos, state.setValue(AGE, age + 1), Block.UPDATE_CLIENTS);
            level.scheduleTick(pos, this, AGE_STEP + random.nextInt(10));
        }
    }

    @Override
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos,
            BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // The normal break runs first, then the emptied cell is filled with lava.
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
        // breaking the crust releases the lava beneath
        level.setBlockAndUpdate(pos, Blocks.LAVA.defaultBlockState());
    }
}
