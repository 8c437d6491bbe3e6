/*
 * Defines a two-block-tall camera whose halves share a facing and tell apart by HALF. Placement
 * first checks for room above. setPlacedBy then adds the upper half, runs the client placedHere
 * hook and sets the camera up on the server. updateShape turns either half into air once its
 * partner is gone. A click on either half resolves to the lower position, which alone holds the
 * block entity. It either packs the camera on the server (crouching) or calls the client
 * lookThrough hook. The static Consumer hooks do nothing until client code assigns them.
 */
package com.renronix.allayfolks.block;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The camera on its tripod, two blocks tall; the lower half holds the {@link CameraBlockEntity}.
 * A click looks through it, a crouching click packs it up.
 */
public class CameraBlock extends BaseEntityBlock {
    public static final MapCodec<CameraBlock> CODEC = BaseEntityBlock.simpleCodec(CameraBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Tells the two halves apart; only the LOWER half has a block entity and a ticker.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /** Set by the client: look through the camera whose lower half is at the position. */
    public static Consumer<BlockPos> lookThrough = pos -> {};
    /** Set by the client: a camera was just set down at the position. */
    public static Consumer<BlockPos> placedHere = pos -> {};

    /**
     * Box sizes are in sixteenths of a block: a 10-wide, full-height column for the lower half.
     */
    private static final VoxelShape LOWER = Block.box(3, 0, 3, 13, 16, 13);
    /**
     * A narrower 8-wide box that fills 11 of the upper block's 16 pixels.
     */
    private static final VoxelShape UPPER = Block.box(4, 0, 4, 12, 11, 12);

    public CameraBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    /** The lens points the way its player looks; there must be room for the top half. */
    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // Returning null cancels the placement when the clicked position is at or above the
        // level's maximum Y, or the block above can't be replaced.
        if (pos.getY() >= level.getMaxY() || !level.getBlockState(pos.above()).canBeReplaced(context)) return null;
        // Unlike the toolbox, no opposite() is taken: a player looking east sets it facing east.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    /** Sets the top half and unfolds the tripod. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The upper half copies FACING from the placed state, so both halves always point the same
        // way.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        // On the client only a player placer triggers placedHere. On the server the lower half's
        // block entity is told to set up.
        if (level.isClientSide()) {
            if (placer instanceof Player) placedHere.accept(pos);
        } else if (level.getBlockEntity(pos) instanceof CameraBlockEntity camera) {
            camera.setUp();
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Each half only watches its partner's side: UP for LOWER, DOWN for UPPER.
        DoubleBlockHalf half = state.getValue(HALF);
        // Each half goes with the other.
        if (direction == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)
                && !(neighbor.is(this) && neighbor.getValue(HALF) != half)) {
            // For example, when the upper half is broken the lower one sees air above and becomes
            // air too, and the reverse also holds.
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    /** Looks through the camera, or packs it up when crouching. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Clicks on the upper half act on the block entity one block below.
        BlockPos lower = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        // A busy camera, or a missing block entity, yields PASS and neither packs nor looks
        // through.
        if (!(level.getBlockEntity(lower) instanceof CameraBlockEntity camera) || camera.isBusy()) {
            return InteractionResult.PASS;
        }
        if (player.isSecondaryUseActive()) {
            // Packing runs only for a server player. The client still returns SUCCESS so its hand
            // swings.
            if (player instanceof ServerPlayer sp) camera.pack(sp);
            return InteractionResult.SUCCESS;
        }
        // lookThrough gets the lower position even when the upper half was clicked.
        if (level.isClientSide()) lookThrough.accept(lower);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The lower shape is used for LOWER and the smaller upper shape otherwise.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? LOWER : UPPER;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half has no block entity, so code that needs one must step down to the lower
        // half.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new CameraBlockEntity(pos, state) : null;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only on the server and only for the camera block entity type, so
        // the cast holds.
        return !level.isClientSide() && type == ModBlockEntityTypes.CAMERA.get()
                ? (l, p, s, be) -> CameraBlockEntity.serverTick(l, p, s, (CameraBlockEntity) be) : null;
    }
}
