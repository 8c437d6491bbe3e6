/*
 * Defines the builder's crate block, which keeps its contents and work in BuilderCrateBlockEntity.
 * The block supplies a horizontal facing at placement, creates the block entity, opens it as a
 * menu for a server player on a click, and ticks it through BuilderCrateBlockEntity.serverTick on
 * the server side alone. No block model is drawn.
 */
package com.renronix.allayfolks.block;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The crate a builder allay sets down by its site; a click opens its list of materials.
 */
public class BuilderCrateBlock extends BaseEntityBlock {
    public static final MapCodec<BuilderCrateBlock> CODEC = BaseEntityBlock.simpleCodec(BuilderCrateBlock::new);
    /**
     * The side the crate's front faces.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public BuilderCrateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Opposite to the placer's horizontal look, so the front faces them: looking north gives
        // FACING SOUTH.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block model draws nothing.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Without a crate block entity here, the click is left to default handling.
        if (!(level.getBlockEntity(pos) instanceof BuilderCrateBlockEntity crate)) return InteractionResult.PASS;
        // The menu opens on the server only; the client still answers SUCCESS.
        if (player instanceof ServerPlayer sp) sp.openMenu(crate);
        return InteractionResult.SUCCESS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BuilderCrateBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker exists, and any other block entity type gets none either.
        return !level.isClientSide() && type == ModBlockEntityTypes.BUILDER_CRATE.get()
                ? (l, p, s, be) -> BuilderCrateBlockEntity.serverTick(l, p, s, (BuilderCrateBlockEntity) be) : null;
    }
}
