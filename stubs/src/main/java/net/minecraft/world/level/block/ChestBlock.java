// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A chest, single or half of a double one. */
public class ChestBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TYPE, net.minecraft.world.level.block.state.properties.ChestType.SINGLE).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, TYPE, WATERLOGGED);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(ChestBlock::new);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return this == Blocks.TRAPPED_CHEST
                ? new net.minecraft.world.level.block.entity.TrappedChestBlockEntity(pos, state)
                : new net.minecraft.world.level.block.entity.ChestBlockEntity(pos, state);
    }

    /** The side the other half of a double chest is on. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == net.minecraft.world.level.block.state.properties.ChestType.LEFT
                ? facing.getClockWise() : facing.getCounterClockWise();
    }

    /** The chest's container, both halves together for a double chest; null without one. */
    @Nullable
    public static net.minecraft.world.Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos,
                                                             boolean ignoreBlocked) {
        // ignoreBlocked is not read in this stub, unlike Minecraft, where with it false a chest
        // with a solid block or a sitting cat above gives no container.
        if (!(level.getBlockEntity(pos) instanceof net.minecraft.world.Container own)) return null;
        if (state.getValue(TYPE) == net.minecraft.world.level.block.state.properties.ChestType.SINGLE) return own;
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (other.is(block) && other.getValue(TYPE) != net.minecraft.world.level.block.state.properties.ChestType.SINGLE
                && getConnectedDirection(other) == getConnectedDirection(state).getOpposite()
                && level.getBlockEntity(otherPos) instanceof net.minecraft.world.Container second) {
            return state.getValue(TYPE) == net.minecraft.world.level.block.state.properties.ChestType.RIGHT
                    ? new net.minecraft.world.CompoundContainer(own, second)
                    : new net.minecraft.world.CompoundContainer(second, own);
        }
        return own;
    }

    /** A right click opens the chest's menu, both halves together for a double chest. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
        net.minecraft.world.Container container = getContainer(this, state, level, pos, false);
        if (container instanceof net.minecraft.world.MenuProvider provider) {
            player.openMenu(provider);
        } else if (container != null) {
            player.openMenu(new net.minecraft.world.SimpleMenuProvider(
                    (id, inventory, p) -> net.minecraft.world.inventory.ChestMenu.sixRows(id, inventory, container),
                    net.minecraft.network.chat.Component.translatable("container.chestDouble")));
        }
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    /** While it is open, the chest counts its viewers again each time it is ticked. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest) {
            chest.recheckOpen();
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // This stub gives every chest the single-chest box, unlike Minecraft, where each half of a
        // double chest reaches across to its other half.
        return box(1, 0, 1, 15, 14, 15);
    }
}
