package com.renronix.allayfolks.block;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.compat.AllayCompassSlots;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.item.BackpackOpeners;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.minecraft.util.TriState;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class BackpackBlock extends BaseEntityBlock {
    public static final MapCodec<BackpackBlock> CODEC = BaseEntityBlock.simpleCodec(BackpackBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    // Outline for a pack facing along Z, and the same box turned for one facing along X.
    private static final VoxelShape NORTH_SOUTH = Block.box(3, 0, 4.25, 13, 12.5, 11.75);
    /**
     * Same box with the X and Z ranges swapped: 10 px wide, 7.5 px deep (4.25 to 11.75) and 12.5
     * px tall.
     */
    private static final VoxelShape EAST_WEST = Block.box(4.25, 0, 3, 11.75, 12.5, 13);

    public BackpackBlock(BlockBehaviour.Properties properties) {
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
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BackpackBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Only the client ticks. The server gets no ticker.
        return level.isClientSide()
                ? createTickerHelper(type, ModBlockEntityTypes.BACKPACK.get(),
                        (l, pos, s, be) -> BackpackBlockEntity.clientTick(l, pos, s, (BackpackBlockEntity) be))
                : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the block entity renderer, not a block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING is horizontal, so the axis is only ever X or Z.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? NORTH_SOUTH : EAST_WEST;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return standsOn(level, pos);
    }

    private static boolean standsOn(LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        // Any collision shape below carries it, not only a block with a full centre.
        return Block.canSupportCenter(level, below, Direction.UP)
                || !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        // Only a change below can take away support. Any other neighbour goes to the default
        // handling.
        return direction == Direction.DOWN && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof BackpackBlockEntity bag)) {
            return InteractionResult.PASS;
        }
        // Crouching takes the pack back, standing opens it.
        if (player instanceof ServerPlayer sp) {
            if (player.isSecondaryUseActive()) {
                pickUp(sp, pos);
            } else if (!bag.bag().isEmpty()) {
                AllayBackpacks.open(sp, bag.bag(), bag);
            }
        }
        // The client reports success so the arm swings, while the server does the actual work.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Always a fresh pack item, not the stored bag.
        return new ItemStack(ModItems.ALLAY_BACKPACK.get());
    }

    /**
     * The spot a backpack would claim for a click on this face - the clicked block itself
     * if it can be replaced, otherwise the one beside the clicked face.
     */
    public static BlockPos spotFor(Level level, BlockPos clicked, Direction face) {
        // A replaceable block such as grass is taken over itself, so the pack sits at ground level
        // rather than on top of it.
        return level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(face);
    }

    /**
     * Whether a crouched click on this block counts as a click on the ground: snow layers
     * or a full collision block.
     */
    public static boolean isGround(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Snow layers count at any depth, even a thin layer that has no full collision box.
        return state.getBlock() instanceof SnowLayerBlock || state.isCollisionShapeFullBlock(level, pos);
    }

    /**
     * Whether a bag can stand at this spot: inside the world, replaceable, free of fluid
     * and standing on something.
     */
    public static boolean fits(Level level, BlockPos spot) {
        // The bounds check comes first, so no state is read outside the world.
        return level.isInWorldBounds(spot)
                && level.getBlockState(spot).canBeReplaced()
                && level.getFluidState(spot).isEmpty()
                && standsOn(level, spot);
    }

    public static boolean setDown(ServerPlayer player, BlockPos spot) {
        return setDown(player, spot, AllayBackpacks.worn(player), null);
    }

    /**
     * Sets the given bag down at the spot, opening toward the player. The block is placed
     * and the place event checked before the bag leaves the hand, the chest slot or its
     * stack; a refused placement is rolled back.
     */
    public static boolean setDown(ServerPlayer player, BlockPos spot, ItemStack worn, @Nullable InteractionHand hand) {
        Level level = player.level();
        // Every check that needs no change to the world runs before the block is placed.
        if (worn.isEmpty() || !fits(level, spot)
                || !level.mayInteract(player, spot)
                || !player.mayUseItemAt(spot, Direction.UP, worn)) {
            return false;
        }
        var state = ModBlocks.BACKPACK.get().defaultBlockState().setValue(FACING,
                player.getDirection().getOpposite());
        var snapshot = BlockSnapshot.create(level.dimension(), level, spot);
        // The snapshot is taken before the block goes in, so a refused place event restores
        // whatever stood there. The bag has not left the player yet, so nothing needs giving back.
        if (!level.setBlock(spot, state, Block.UPDATE_ALL)) {
            return false;
        }
        if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) {
            snapshot.restore(Block.UPDATE_ALL);
            return false;
        }
        // Copied before any slot is cleared, because the last branch below zeroes this same stack
        // in place.
        var bag = worn.copy();
        if (hand != null) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        } else if (player.getItemBySlot(EquipmentSlot.CHEST) == worn) {
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        } else {
            worn.setCount(0);
        }
        if (level.getBlockEntity(spot) instanceof BackpackBlockEntity be) {
            be.setBag(bag);
            be.playSetDown();
        }
        level.playSound(null, spot, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1.0f, 0.9f);
        // With no hand given the bag came from a slot, so the main hand swings.
        player.swing(hand == null ? InteractionHand.MAIN_HAND : hand, true);
        return true;
    }

    /**
     * Gives the pack back to the player - the back slot first, then the chestplate slot,
     * the inventory, and on the ground when even that's full. A bag the player may not
     * open stays in the block.
     */
    public static boolean pickUp(ServerPlayer player, BlockPos pos) {
        Level level = player.level();
        if (!(level.getBlockEntity(pos) instanceof BackpackBlockEntity be) || be.bag().isEmpty()) {
            return false;
        }
        if (!AllayBackpacks.mayOpen(player, be.bag())) {
            ActionBar.show(player, Component.translatable("message.allayfolks.backpack.locked_here"));
            return false;
        }
        // Wear it if no bag is worn and the chest or back slot is free; otherwise the
        // inventory needs a free slot.
        boolean toBack = AllayBackpacks.worn(player).isEmpty()
                && (player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                        || backSlotFree(player));
        // A negative free slot means no empty inventory slot. Checked up front so a full inventory
        // refuses instead of dropping the pack at the player's feet.
        if (!toBack && player.getInventory().getFreeSlot() < 0) {
            ActionBar.show(player, Component.translatable("message.allayfolks.backpack.no_room"), pos);
            return false;
        }
        // Sent while the block still exists, because the payload reads its facing. get2DDataValue
        // gives the horizontal index, 0 to 3. Only players strictly within 96 blocks get it.
        if (level instanceof ServerLevel sl) {
            var lift = new BackpackOpeners.LiftPayload(
                    pos, level.getBlockState(pos).getValue(FACING).get2DDataValue(),
                    be.look(), player.getId(), toBack);
            for (ServerPlayer watcher : sl.players()) {
                if (watcher.blockPosition().closerThan(pos, 96)) {
                    BackpackOpeners.sendTo(watcher, lift);
                }
            }
        }
        // Taken out before the block is cleared. The block entity drops any bag still in it on
        // removal, so this order keeps the pack from being both dropped and handed over.
        var bag = be.take();
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Try the back slot first; failing that the chest slot, the inventory, or the ground.
        if (!toBack || !AllayBackpacks.worn(player).isEmpty()
                || !AllayCompassSlots.wear(player, bag, "back")) {
            if (toBack && player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) {
                player.setItemSlot(EquipmentSlot.CHEST, bag);
            } else if (!player.getInventory().add(bag)) {
                player.drop(bag, false);
            }
        }
        level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 1.0f, 1.0f);
        return true;
    }

    private static boolean backSlotFree(ServerPlayer player) {
        return AllayCompassSlots.hasFree(player, "back");
    }

    /**
     * Crouched right-clicks with an empty main hand: they use a backpack block, or set the
     * worn bag down on the ground.
     */
    @EventBusSubscriber(modid = "allayfolks")
    public static final class CrouchClicks {
        private CrouchClicks() {
        }

        @SubscribeEvent
        public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
            var player = event.getEntity();
            // Only the main-hand pass is handled, so the same click is not repeated for the off
            // hand.
            if (event.getHand() != InteractionHand.MAIN_HAND
                    || !player.isSecondaryUseActive()
                    || !player.getMainHandItem().isEmpty()) {
                return;
            }
            Level level = event.getLevel();
            if (level.getBlockState(event.getPos()).getBlock() instanceof BackpackBlock) {
                // Let the backpack block's own click run even while crouching.
                event.setUseBlock(TriState.TRUE);
                return;
            }
            // A click without a face gives no spot to work out.
            if (AllayBackpacks.worn(player).isEmpty() || event.getFace() == null) {
                return;
            }
            BlockPos spot = spotFor(level, event.getPos(), event.getFace());
            if (!isGround(level, event.getPos()) || !fits(level, spot)) {
                return;
            }
            // The clicked block's own interaction gets the click first.
            InteractionResult used = level.getBlockState(event.getPos())
                    .useWithoutItem(level, player, event.getHitVec());
            if (used.consumesAction()) {
                event.setCanceled(true);
                event.setCancellationResult(used);
                return;
            }
            // Leave blocks with a block entity to their usual handling.
            if (level.getBlockEntity(event.getPos()) != null) {
                return;
            }
            if (player instanceof ServerPlayer sp) {
                setDown(sp, spot);
            }
            // Cancelled on both sides even when the server refuses, so the click does nothing
            // else.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }
}
