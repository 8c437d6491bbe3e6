package com.renronix.allayfolks.block;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;
import com.renronix.allayfolks.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The allay chest: a three-row chest an allay lives in. A click opens the chest, a crouching one
 * with empty hands her screen; a punch knocks her out through the lid, or calls her back in while
 * she is out.
 */
public class AllayChestBlock extends BaseEntityBlock implements AllayHomeEntrance {
    public static final MapCodec<AllayChestBlock> CODEC = BaseEntityBlock.simpleCodec(AllayChestBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Light let out under the lid: 14 wide open. */
    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 14);

    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 14, 15);
    /** Top of the chest, where the allay comes out and goes in. */
    private static final double TOP = 14.0 / 16.0;

    public AllayChestBlock(BlockBehaviour.Properties properties) {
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
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AllayChestBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (type != ModBlockEntityTypes.ALLAY_CHEST.get()) return null;
        return level.isClientSide()
                ? (l, p, s, be) -> AllayChestBlockEntity.clientTick(l, p, s, (AllayChestBlockEntity) be)
                : (l, p, s, be) -> AllayHomeBlockEntity.serverTick(l, p, s, (AllayHomeBlockEntity) be);
    }

    /** A filled jar is used on the chest, so its allay moves in; anything else opens it. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return stack.is(ModItems.ALLAY_IN_A_JAR.get()) ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /**
     * Opens the chest; the allay inside stays put. Crouching with empty hands brings her out and
     * opens her screen instead, unless nobody the player may manage is inside.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof AllayChestBlockEntity chest)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            if (sp.isSecondaryUseActive() && sp.getMainHandItem().isEmpty() && chest.comeOutForScreen(sp, null)) {
                return InteractionResult.CONSUME;
            }
            sp.openMenu(chest);
            level.gameEvent(sp, GameEvent.CONTAINER_OPEN, pos);
        }
        return InteractionResult.SUCCESS;
    }

    /** A punch knocks. */
    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AllayHomeBlockEntity home) home.knock();
    }

    /** The openers are counted again while the chest is open. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof AllayChestBlockEntity chest) chest.recheckOpen();
    }

    @Override
    public void openEntrance(Level level, BlockPos pos, BlockState state) {
        level.gameEvent(null, GameEvent.BLOCK_OPEN, pos);
    }

    /** The allay comes out through the lid, on top. */
    @Override
    public BlockPos exitSpace(BlockPos pos, BlockState state) {
        return pos.above();
    }

    @Override
    public Vec3 exitPoint(BlockPos pos, BlockState state, AbstractModAllay allay, boolean entering) {
        return Vec3.atBottomCenterOf(pos).add(0.0, TOP, 0.0);
    }
}
