/*
 * Defines an allay home that stands on the floor, hangs from a ceiling or mounts on a wall, with
 * FACE and FACING chosen at placement and checked against its holder afterwards.
 * getStateForPlacement, canSurvive and updateShape all go through support(), which names the
 * neighbouring block the lantern hangs from, so a lantern whose holder stops holding it turns to
 * air. Its block entity ticks through AllayLanternBlockEntity.clientTick on the client and the
 * shared AllayHomeBlockEntity.serverTick on the server. Clicks and punches go to the home's
 * comeOutForScreen and knock, while exitSpace and exitPoint tell the home where an allay leaves
 * and enters.
 */
package com.renronix.allayfolks.block;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The allay lantern: a home that stands on the floor or hangs from a ceiling, a chain, a braided
 * vine or a wall. It glows while its allay is in ({@link #LIT}); flint and steel kindles it to
 * glow while empty, a shovel puts it out. A punch knocks and sets it swinging.
 */
public class AllayLanternBlock extends BaseEntityBlock implements AllayHomeEntrance {
    public static final MapCodec<AllayLanternBlock> CODEC = BaseEntityBlock.simpleCodec(AllayLanternBlock::new);
    /**
     * Which surface it is fixed to: FLOOR, CEILING or WALL.
     */
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    /**
     * The way its little door opens, and so the way an allay leaves; on a wall it points away from
     * the wall, since placement sets it opposite to the looked-at direction.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Its allay is in. */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    /** Lit by hand: glows while empty too. */
    public static final BooleanProperty KINDLED = BooleanProperty.create("kindled");
    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 15);

    /**
     * An 8 by 11 pixel lantern resting on the floor.
     */
    private static final VoxelShape STANDING = Block.box(4, 0, 4, 12, 11, 12);
    /**
     * Reaches the top of the block so it meets what holds it up; wall lanterns use this shape too,
     * since only FLOOR picks STANDING.
     */
    private static final VoxelShape HANGING = Block.box(4, 3, 4, 12, 16, 12);

    public AllayLanternBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts on the floor facing north, unlit, unkindled and dark.
        registerDefaultState(stateDefinition.any()
                .setValue(FACE, AttachFace.FLOOR)
                .setValue(FACING, Direction.NORTH)
                .setValue(LIT, false)
                .setValue(KINDLED, false)
                .setValue(LIGHT, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACE, FACING, LIT, KINDLED, LIGHT);
    }

    /** Hung under a ceiling, on a wall or stood on the floor, whichever the click allows first. */
    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Directions come nearest to the look first. UP makes a ceiling lantern, DOWN a floor one,
        // and a side look makes a wall lantern on the block looked at: looking NORTH gives FACING
        // SOUTH, and support() then reads pos.north(). A floor state always survives, so the loop
        // returns by DOWN at the latest.
        for (Direction look : context.getNearestLookingDirections()) {
            BlockState state = look.getAxis() == Direction.Axis.Y
                    ? defaultBlockState()
                            .setValue(FACE, look == Direction.UP ? AttachFace.CEILING : AttachFace.FLOOR)
                            .setValue(FACING, context.getHorizontalDirection().getOpposite())
                    : defaultBlockState().setValue(FACE, AttachFace.WALL).setValue(FACING, look.getOpposite());
            if (state.canSurvive(context.getLevel(), context.getClickedPos())) return state;
        }
        return null;
    }

    /** The block it hangs from: above for a ceiling lantern, behind for a wall one; null on the floor. */
    @Nullable
    private static BlockPos support(BlockState state, BlockPos pos) {
        // Covers all three AttachFace values, so the switch needs no default.
        return switch (state.getValue(FACE)) {
            case CEILING -> pos.above();
            // FACING points away from the wall, so its opposite is the wall block.
            case WALL -> pos.relative(state.getValue(FACING).getOpposite());
            case FLOOR -> null;
        };
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos from = support(state, pos);
        // Standing on the floor it needs nothing.
        if (from == null) return true;
        BlockState holder = level.getBlockState(from);
        // A chain or braided vine above holds a ceiling lantern whatever the shape of its faces; a
        // wall lantern gets no such allowance.
        if (state.getValue(FACE) == AttachFace.CEILING
                && (holder.getBlock() instanceof ChainBlock || holder.getBlock() instanceof BraidedVineBlock)) {
            return true;
        }
        // The holder's face that touches the lantern: its underside for a ceiling lantern, or for
        // a wall one the face pointing along FACING (FACING SOUTH means the north block's south
        // face).
        Direction toward = state.getValue(FACE) == AttachFace.CEILING
                ? Direction.DOWN : state.getValue(FACING);
        return holder.isFaceSturdy(level, from, toward);
    }

    /**
     * support() is null on the floor and equals(null) is false, so a floor lantern is never
     * removed here, and a change to any other neighbour skips the canSurvive check.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Only losing what it hangs from takes it down.
        return neighborPos.equals(support(state, pos)) && !canSurvive(state, level, pos)
                ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(FACE) == AttachFace.FLOOR ? STANDING : HANGING;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block model draws nothing.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AllayLanternBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Other block entity types get no ticker.
        if (type != ModBlockEntityTypes.ALLAY_LANTERN.get()) return null;
        return level.isClientSide()
                ? (l, p, s, be) -> AllayLanternBlockEntity.clientTick(l, p, s, (AllayLanternBlockEntity) be)
                : (l, p, s, be) -> AllayHomeBlockEntity.serverTick(l, p, s, (AllayHomeBlockEntity) be);
    }

    /** Flint and steel kindles it; a shovel puts it out. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Flint and steel on a lantern already kindled, or a shovel on one that is not, falls
        // through to the empty-hand use below.
        boolean kindled = state.getValue(KINDLED);
        if (!kindled && stack.is(Items.FLINT_AND_STEEL)) {
            level.setBlock(pos, state.setValue(KINDLED, true), Block.UPDATE_ALL);
            // Pitch is drawn from 0.8 to 1.2.
            level.playSound(player, pos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1.0F,
                    level.getRandom().nextFloat() * 0.4F + 0.8F);
            // Costs one point of durability from the item in the hand used.
            stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
            level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
            return InteractionResult.SUCCESS;
        }
        // Any ShovelItem works, not only a particular shovel.
        if (kindled && stack.getItem() instanceof ShovelItem) {
            level.setBlock(pos, state.setValue(KINDLED, false), Block.UPDATE_ALL);
            level.playSound(player, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5F, 1.6F);
            stack.hurtAndBreak(1, player, hand.asEquipmentSlot());
            level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
            return InteractionResult.SUCCESS;
        }
        // Lets useWithoutItem run next, so any other held item still calls the allay out.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** A click calls the owner's allay out to her screen. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // An empty lantern or a missing home block entity leaves the click to default handling.
        if (!(level.getBlockEntity(pos) instanceof AllayHomeBlockEntity home) || home.getOccupantCount() == 0) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            // When she can't come out for this player, the click passes; unlike the door, no knock
            // follows.
            return home.comeOutForScreen(sp, null) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        // The client answers SUCCESS without checking ownership; the server's answer above
        // decides.
        return InteractionResult.SUCCESS;
    }

    /** A punch knocks, and kicks the lantern swinging away from the puncher. */
    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        // Runs on the server only, and only with a home block entity present.
        if (level.isClientSide() || !(level.getBlockEntity(pos) instanceof AllayHomeBlockEntity home)) return;
        home.knock();
        // Event id 1 carries the puncher's yaw rounded to whole degrees (92.6 becomes 93) as its
        // parameter, which the swing uses to move away from the puncher.
        level.blockEvent(pos, this, 1, Math.round(player.getYRot()));
    }

    @Override
    public void openEntrance(Level level, BlockPos pos, BlockState state) {
        // Sent with no source entity.
        level.gameEvent(null, GameEvent.BLOCK_OPEN, pos);
    }

    /** The space in front of its little door. */
    @Override
    public BlockPos exitSpace(BlockPos pos, BlockState state) {
        // Every face exits toward FACING; a wall lantern's FACING points out from the wall.
        return pos.relative(state.getValue(FACING));
    }

    @Override
    public Vec3 exitPoint(BlockPos pos, BlockState state, AbstractModAllay allay, boolean entering) {
        Direction out = state.getValue(FACING);
        double reach = entering ? 0.6 : 1.0;
        // Hanging and wall lanterns let her out a quarter block above their base.
        double up = state.getValue(FACE) == AttachFace.FLOOR ? 0.0 : 0.25;
        // Example: a ceiling lantern facing east, leaving, gives the bottom centre plus (1.0,
        // 0.25, 0), i.e. (x+1.5, y+0.25, z+0.5); entering, the reach shrinks to 0.6.
        return Vec3.atBottomCenterOf(pos).add(out.getStepX() * reach, up, out.getStepZ() * reach);
    }
}
