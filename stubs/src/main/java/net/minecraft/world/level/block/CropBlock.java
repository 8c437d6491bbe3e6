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

/** A crop on farmland, growing through its ages. */
public class CropBlock extends VegetationBlock implements BonemealableBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    public static final int MAX_AGE = 7;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(getAgeProperty());
    }

    protected IntegerProperty getAgeProperty() {
        return AGE;
    }

    public int getMaxAge() {
        return MAX_AGE;
    }

    public int getAge(BlockState state) {
        return state.getValue(getAgeProperty());
    }

    public BlockState getStateForAge(int age) {
        return defaultBlockState().setValue(getAgeProperty(), age);
    }

    public final boolean isMaxAge(BlockState state) {
        return getAge(state) >= getMaxAge();
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getBlock() instanceof FarmlandBlock;
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        return !isMaxAge(state);
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        int age = Math.min(getMaxAge(), getAge(state) + 2 + random.nextInt(4));
        level.setBlock(pos, getStateForAge(age), UPDATE_CLIENTS);
    }

    /** A crop is as tall as it has grown: wheat and beetroots two sixteenths a stage, carrots and
     *  potatoes one a stage from two sixteenths. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int age = getAge(state);
        return box(0, 0, 0, 16, this == Blocks.CARROTS || this == Blocks.POTATOES ? age + 2 : 2 * (age + 1), 16);
    }

    /** A ripe crop gives its produce and one to four seeds, as each of three more seeds drops at 4 in 7;
     *  an unripe one only its seed. */
    @Override
    protected List<ItemStack> drops(BlockState state) {
        ItemStack seed = new ItemStack(asItem());
        if (!isMaxAge(state)) return List.of(seed);
        net.minecraft.world.item.Item produce = produce();
        // Carrots and potatoes give a fixed two of their own item in this stub, but Minecraft's
        // loot tables give a ripe one one to four, by three extra rolls at 4 in 7; ripe potatoes
        // can also give a poisonous potato there.
        if (produce == null || produce == asItem()) return List.of(new ItemStack(asItem(), 2));
        // The extra seed rolls use a thread-local random, not the level's, and no tool reaches
        // this method, so Fortune adds nothing here, unlike Minecraft, where it adds rolls.
        java.util.Random random = java.util.concurrent.ThreadLocalRandom.current();
        for (int i = 0; i < 3; i++) if (random.nextInt(7) < 4) seed.grow(1);
        return List.of(new ItemStack(produce), seed);
    }

    /** The item a ripe crop gives besides its seed, or null. */
    @Nullable
    protected net.minecraft.world.item.Item produce() {
        String name = this == Blocks.WHEAT ? "wheat" : this == Blocks.BEETROOTS ? "beetroot" : null;
        return name == null ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                net.minecraft.resources.Identifier.withDefaultNamespace(name));
    }
}
