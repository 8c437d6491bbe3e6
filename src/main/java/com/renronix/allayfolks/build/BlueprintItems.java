package com.renronix.allayfolks.build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * What a block costs to put there, in items and tools.
 */
public final class BlueprintItems {

    /** What a block costs to put there: items taken, items given back, and a tool it needs. */
    public record Cost(List<ItemStack> takes, List<ItemStack> gives, @Nullable Item tool) {

        /** Nothing to fetch, nothing to give back, no tool to pick. */
        public static final Cost FREE = new Cost(List.of(), List.of(), null);
    }

    /**
     * What a whole blueprint needs: items taken, items given back, tools, the blocks that can't be
     * built with how many of each, and how many blocks cost something.
     */
    public record Bill(Map<Item, Integer> needs, Map<Item, Integer> back,
                       Set<Item> tools, Map<Block, Integer> cantBuild, int blocks) {
    }

    private BlueprintItems() {
    }

    /** Blocks data packs can mark as never to be built. */
    public static final TagKey<Block> NEVER = TagKey.create(Registries.BLOCK,
        Identifier.fromNamespaceAndPath("allayfolks", "builder_never"));

    /** Blocks never built, whatever the tag says. */
    private static final Set<Block> NEVER_BLOCKS = Set.of(
        Blocks.SPAWNER, Blocks.TRIAL_SPAWNER, Blocks.VAULT,
        Blocks.BUDDING_AMETHYST, Blocks.REINFORCED_DEEPSLATE,
        Blocks.NETHER_PORTAL,
        Blocks.END_PORTAL, Blocks.END_GATEWAY,
        Blocks.END_PORTAL_FRAME
    );

    /** State properties that tell how many items a block stands for. */
    private static final List<IntegerProperty> COUNTS = List.of(
        BlockStateProperties.CANDLES, BlockStateProperties.PICKLES,
        BlockStateProperties.EGGS, BlockStateProperties.LAYERS,
        BlockStateProperties.FLOWER_AMOUNT
    );

    /**
     * Sums the costs of every block in a blueprint into a {@link Bill}. Blocks without a cost are
     * counted in {@code cantBuild}; free blocks are left out.
     */
    public static Bill bill(LevelReader level, Blueprint blueprint) {
        Map<Item, Integer> needs = new LinkedHashMap<>();
        Map<Item, Integer> back = new LinkedHashMap<>();
        Set<Item> tools = new LinkedHashSet<>();
        Map<Block, Integer> cantBuild = new LinkedHashMap<>();
        int blocks = 0;
        for (Blueprint.Placed placement : blueprint.blocks()) {
            Cost cost = of(level, placement.state());
            if (cost == null) {
                cantBuild.merge(placement.state().getBlock(), 1, Integer::sum);
            } else if (cost != Cost.FREE) {
                // Identity check: only the shared FREE instance is skipped. Fire takes no items
                // but needs a tool, so it still counts as a block.
                blocks++;
                // Amounts add up per item. Two candle blocks with 3 and 2 candles need 5 candles.
                cost.takes().forEach(stack -> needs.merge(stack.getItem(), stack.getCount(), Integer::sum));
                cost.gives().forEach(stack -> back.merge(stack.getItem(), stack.getCount(), Integer::sum));
                if (cost.tool() != null) {
                    tools.add(cost.tool());
                }
            }
        }
        // The linked maps keep the order in which each item or block first appears in the
        // blueprint.
        return new Bill(needs, back, tools, cantBuild, blocks);
    }

    /**
     * The cost of a block state.
     *
     * <p>{@link Cost#FREE} is a block that needs nothing: air, flowing liquid, and the upper half
     * or bed head placed along with the other part.
     *
     * <p>{@code null} is a block that is never built, or whose item is not known.
     */
    @Nullable
    public static Cost of(LevelReader level, BlockState state) {
        Block block = state.getBlock();
        // Air is checked first, so it never lands in cantBuild.
        if (state.isAir()) {
            return Cost.FREE;
        }
        // A negative destroy time marks a block that can't be broken, and such a block is never
        // built either.
        if (state.is(NEVER) || NEVER_BLOCKS.contains(block)
                || block instanceof GameMasterBlock || block.defaultDestroyTime() < 0) {
            return null;
        }
        // The other half comes with the lower half or the foot.
        if ((state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)
            || (state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD)) {
            return Cost.FREE;
        }
        List<ItemStack> takes = new ArrayList<>();
        List<ItemStack> gives = new ArrayList<>();
        if (block instanceof LiquidBlock) {
            if (!state.getFluidState().isSource()) {
                return Cost.FREE;
            }
            // A fluid with no bucket item gets the air item here, and the block then can't be
            // built.
            Item bucket = state.getFluidState().getType().getBucket();
            if (bucket == Items.AIR) {
                return null;
            }
            // The bucket is emptied when placed, so it comes back.
            return new Cost(List.of(new ItemStack(bucket)), List.of(new ItemStack(Items.BUCKET)), null);
        } else if (block instanceof BaseFireBlock) {
            // Fire takes no items, only the lighting tool.
            return new Cost(List.of(), List.of(), Items.FLINT_AND_STEEL);
        } else if (block instanceof FlowerPotBlock pot && pot.getPotted() != Blocks.AIR) {
            // Only a filled pot gets here. An empty pot, whose potted block is air, falls through
            // to its plain item at the end.
            Item plant = itemOf(level, pot.getPotted().defaultBlockState());
            if (plant == null) {
                return null;
            }
            takes.add(new ItemStack(Items.FLOWER_POT));
            takes.add(new ItemStack(plant));
        } else if (block instanceof CandleCakeBlock) {
            // The candle is named by dropping "_cake": "candle_cake" gives "candle", and
            // "red_candle_cake" gives "red_candle". An unknown name looks up as air.
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);  // "candle_cake"
            String path = id.getPath();
            Item candle = path.endsWith("_cake")
                ? BuiltInRegistries.ITEM.getValue(id.withPath(path.substring(0, path.length() - "_cake".length())))
                : Items.AIR;
            if (candle == Items.AIR) {
                return null;
            }
            takes.add(new ItemStack(Items.CAKE));
            takes.add(new ItemStack(candle));
        } else if (block == Blocks.FARMLAND || block == Blocks.DIRT_PATH) {
            takes.add(new ItemStack(Items.DIRT));  // made from dirt
        } else if (block instanceof AbstractCauldronBlock) {
            // any filled cauldron costs an empty one
            takes.add(new ItemStack(Items.CAULDRON));
        } else if (unwaxed(block) != null) {
            // a waxed block costs the plain one and a honeycomb
            takes.add(new ItemStack(unwaxed(block), count(state)));
            // The honeycomb is always one, whatever count gives. A waxed double slab takes two
            // plain slabs but one honeycomb.
            takes.add(new ItemStack(Items.HONEYCOMB));
        } else {
            Item item = itemOf(level, state);
            if (item == null) {
                return null;
            }
            takes.add(new ItemStack(item, count(state)));
            if (item instanceof SolidBucketItem) {         // the emptied bucket comes back
                gives.add(new ItemStack(Items.BUCKET));
            }
        }
        // On top of any of the above: a waterlogged block also takes a water bucket and gives the bucket back.
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            takes.add(new ItemStack(Items.WATER_BUCKET));
            gives.add(new ItemStack(Items.BUCKET));
        }
        return new Cost(takes, gives, null);
    }

    /** The plain item for a waxed block: null if the block isn't waxed or there is no plain item. */
    @Nullable
    static Item unwaxed(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        // The waxed form is found by name in the same namespace: "waxed_copper_block" gives
        // "copper_block".
        if (!id.getPath().startsWith("waxed_")) {
            return null;
        }
        Item plain = BuiltInRegistries.ITEM.getValue(id.withPath(id.getPath().substring("waxed_".length())));
        // The item registry answers air for a name it doesn't have.
        return plain == Items.AIR ? null : plain;
    }

    /**
     * How many items the state stands for: two for a double slab, else the value of the first
     * counting property it has, else one.
     */
    private static int count(BlockState state) {
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)
                && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE) {
            return 2;
        }
        // The first counting property found wins. Sea pickles at 3 stand for 3 items.
        for (IntegerProperty counted : COUNTS) {
            if (state.hasProperty(counted)) {
                return state.getValue(counted);
            }
        }
        return 1;
    }

    /**
     * The item for a state: its block's item, else the item picking the block would give; null if
     * neither is an item.
     */
    @Nullable
    private static Item itemOf(LevelReader level, BlockState state) {
        // A block with no item of its own falls back to its pick-block item. It is asked at the
        // origin, since the state is not placed anywhere.
        Item item = state.getBlock().asItem();
        if (item == Items.AIR) {
            Item picked;
            try {
                picked = state.getCloneItemStack(level, BlockPos.ZERO, false).getItem();
            } catch (RuntimeException e) {
                // clone code that fails away from a real placed block counts as no item
                return null;
            }
            item = picked;
        }
        return item == Items.AIR ? null : item;
    }
}
