package com.renronix.allayfolks.block;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.entity.AbstractModAllay;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The allay door: a home an allay lives behind. A punch knocks; a click lets its owner call the
 * allay out to its screen. The door's light follows its leaf (see {@link AllayDoorBlockEntity}).
 */
public class AllayDoorBlock extends BaseEntityBlock implements AllayHomeEntrance {
    public static final MapCodec<AllayDoorBlock> CODEC = BaseEntityBlock.simpleCodec(AllayDoorBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Light let out through the leaf: 13 wide open, 6 while someone is home. */
    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 13);

    public AllayDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIGHT, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIGHT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces the player who sets it down.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AllayDoorBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return !level.isClientSide() && type == ModBlockEntityTypes.ALLAY_HOME.get()
                ? (l, p, s, be) -> AllayHomeBlockEntity.serverTick(l, p, s, (AllayHomeBlockEntity) be) : null;
    }

    /** A punch knocks. */
    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AllayHomeBlockEntity home) home.knock();
    }

    /** A click calls the owner's allay out to her screen; anyone else's click knocks. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof AllayHomeBlockEntity home) || home.getOccupantCount() == 0) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            if (!home.comeOutForScreen(sp, null)) home.knock();
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void openEntrance(Level level, BlockPos pos, BlockState state) {
        level.gameEvent(null, GameEvent.BLOCK_OPEN, pos);
    }

    /** The space in front of the door. */
    @Override
    public BlockPos exitSpace(BlockPos pos, BlockState state) {
        return pos.relative(state.getValue(FACING));
    }

    /** Out in front of the door; on its threshold while going in or with the way out blocked. */
    @Override
    public Vec3 exitPoint(BlockPos pos, BlockState state, AbstractModAllay allay, boolean entering) {
        Direction out = state.getValue(FACING);
        double reach = entering ? 0.6 : 1.0;
        return Vec3.atBottomCenterOf(pos).add(out.getStepX() * reach, 0.0, out.getStepZ() * reach);
    }
}
