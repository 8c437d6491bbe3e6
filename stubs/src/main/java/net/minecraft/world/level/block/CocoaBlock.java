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

/** A cocoa pod on a jungle log. */
public class CocoaBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_2;
    public static final int MAX_AGE = 2;

    /**
     * This stub has no random-tick growth or bone meal handling, unlike Minecraft, where a cocoa
     * pod advances AGE up to MAX_AGE through either one.
     */
    public CocoaBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, AGE);
    }

    /** The pod hangs against its log under the top of its block, and grows two sixteenths wider and taller a stage. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int age = state.getValue(AGE);
        int width = 4 + 2 * age;
        double side = 8 - width / 2.0;
        double bottom = 12 - (5 + 2 * age);
        return switch (state.getValue(FACING)) {
            case EAST -> box(15 - width, bottom, side, 15, 12, side + width);
            case WEST -> box(1, bottom, side, 1 + width, 12, side + width);
            case SOUTH -> box(side, bottom, 15 - width, side + width, 12, 15);
            default -> box(side, bottom, 1, side + width, 12, 1 + width);
        };
    }

    @Override
    protected List<ItemStack> drops(BlockState state) {
        return List.of(new ItemStack(asItem(), state.getValue(AGE) >= MAX_AGE ? 3 : 1));
    }
}
