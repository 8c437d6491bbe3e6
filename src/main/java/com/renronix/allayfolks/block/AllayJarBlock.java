package com.renronix.allayfolks.block;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.item.AllayJarItem;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A filled Allay in a Jar set down as a block; the creature inside rides along in its
 * {@link AllayJarBlockEntity}. It stands on a sturdy block; opened, it lets the creature out.
 */
public class AllayJarBlock extends BaseEntityBlock {
    public static final MapCodec<AllayJarBlock> CODEC = BaseEntityBlock.simpleCodec(AllayJarBlock::new);

    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 12, 12);

    public AllayJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        return direction == Direction.DOWN && !canSurvive(state, level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AllayJarBlockEntity(pos, state);
    }

    /** Opening the jar lets the creature out where the jar stood and hands the player the empty jar. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof AllayJarBlockEntity jar)
                || !AllayJarItem.letOut(level, jar.getAllayData(), pos, player)) return InteractionResult.FAIL;
        // Emptied first, so taking the block away doesn't drop a filled jar too.
        jar.setAllayData(new CompoundTag());
        level.removeBlock(pos, false);
        ItemStack empty = new ItemStack(ModItems.ALLAY_JAR.get());
        if (!player.getInventory().add(empty)) player.drop(empty, false);
        return InteractionResult.CONSUME;
    }
}
