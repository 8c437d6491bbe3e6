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

/** A bed, two blocks long. */
public class BedBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    /**
     * Only the properties are taken here; Minecraft's bed also takes its colour.
     */
    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT).setValue(OCCUPIED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, PART, OCCUPIED);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(BedBlock::new);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // No block entity is made here, while Minecraft's bed makes one that holds its colour.
        return null;
    }

    /** The foot where the player clicks, the head one block on in the way they face; null when the head has no room. */
    @Override
    @Nullable
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        BlockPos head = context.getClickedPos().relative(facing);
        // Only the head's block is checked here; Minecraft also refuses a head position outside
        // the world border.
        return context.getLevel().getBlockState(head).canBeReplaced(context) ? defaultBlockState().setValue(FACING, facing) : null;
    }

    /** The head half is set down beside the foot. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable net.minecraft.world.entity.LivingEntity placer,
                            ItemStack stack) {
        if (!level.isClientSide()) {
            level.setBlock(pos.relative(state.getValue(FACING)),
                    state.setValue(PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD), Block.UPDATE_ALL);
        }
    }

    /** A player breaking one half takes the other half with it, which drops nothing of its own. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.player.Player player) {
        boolean head = state.getValue(PART) == net.minecraft.world.level.block.state.properties.BedPart.HEAD;
        BlockPos other = pos.relative(head ? state.getValue(FACING).getOpposite() : state.getValue(FACING));
        BlockState otherState = level.getBlockState(other);
        // The other half is cleared here for any player, from either half and on the client too;
        // Minecraft does this only when a player who gets no drops breaks the foot, and otherwise
        // lets neighbour shape updates remove the other half.
        if (otherState.is(this) && otherState.getValue(PART) != state.getValue(PART)) {
            level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * A right click lays the player down at night, in the head half; by day, or in a bed someone
     * lies in, the player is told so and stays up.
     */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        if (level.isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
        BlockPos head = state.getValue(PART) == net.minecraft.world.level.block.state.properties.BedPart.HEAD
                ? pos : pos.relative(state.getValue(FACING));
        BlockState headState = level.getBlockState(head);
        if (!headState.is(this)) return net.minecraft.world.InteractionResult.CONSUME;
        // Only night and occupancy are checked here; Minecraft also makes the bed explode where
        // sleeping does not work, and turns the player away when they are too far off or monsters
        // are near.
        if (!level.isNight()) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("block.minecraft.bed.no_sleep"));
        } else if (headState.getValue(OCCUPIED)) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("block.minecraft.bed.occupied"));
        } else {
            player.startSleeping(head);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return box(0, 0, 0, 16, 9, 16);
    }
}
