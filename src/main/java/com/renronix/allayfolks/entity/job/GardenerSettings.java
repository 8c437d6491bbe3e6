package com.renronix.allayfolks.entity.job;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.NetherFungusBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.TallFlowerBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The gardener's settings: a per-kind Water/Skip filter over crops, saplings, flowers and
 * mushrooms.
 */
public final class GardenerSettings extends JobSettings {
    /**
     * These are indexes into MODES, so their values and MODES' order must agree.
     */
    public static final int WATER = 0, SKIP = 1;
    public static final String CROPS = "crops", SAPLINGS = "saplings", FLOWERS = "flowers", MUSHROOMS = "mushrooms";
    private static final String[] MODES = { "water", "skip" };

    @Override public String id() { return "gardener"; }
    @Override public String[] modes() { return MODES; }
    @Override protected boolean rowsAreBlocks() { return true; }

    /** The kind of a plant: saplings, flowers and mushrooms by tag or class, crops by class or
     *  tag; anything else by its name, falling back to crops. */
    public static String kindOf(BlockState state) {
        Block block = state.getBlock();
        // Saplings are tested before flowers, so a block in both tags counts as a sapling. Crops
        // come last, so a block tagged CROPS and SAPLINGS is a sapling.
        if (state.is(BlockTags.SAPLINGS) || block instanceof SaplingBlock
                || block instanceof BambooSaplingBlock) return SAPLINGS;
        if (state.is(BlockTags.FLOWERS) || block instanceof FlowerBlock
                || block instanceof TallFlowerBlock) return FLOWERS;
        if (block instanceof MushroomBlock
                || block instanceof NetherFungusBlock) return MUSHROOMS;
        if (block instanceof CropBlock || state.is(BlockTags.CROPS)) return CROPS;
        String named = namedKind(block);
        // An unrecognised plant falls under crops, so the crops row decides whether it is watered.
        return named != null ? named : CROPS;
    }

    /** The kind the block's registry name suggests — saplings, flowers or mushrooms — or null;
     *  never crops, and never for potted plants. */
    static String namedKind(Block block) {
        String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
        // Pots first: a potted plant is no kind at all.
        if (path.contains("potted") || path.contains("_pot")) return null;
        // These are plain substring matches on the registry path, so any path containing the word
        // matches.
        if (path.contains("sapling") || path.contains("propagule")) return SAPLINGS;
        if (path.contains("flower") || path.contains("blossom")) return FLOWERS;
        if (path.contains("mushroom") || path.contains("fungus") || path.contains("shroom")) return MUSHROOMS;
        return null;
    }

    @Override protected String keyOfBlock(BlockState state) {
        // A null key keeps the block out of the filter rows.
        return GardenerJob.isWaterable(state) ? kindOf(state) : null; // a non-waterable is no row
    }

    /** True when the settings aren't default and `state`'s kind is set to Skip. */
    boolean skips(BlockState state) {
        // Default settings never skip, whatever each kind's mode reads.
        return !isDefault() && modeOf(kindOf(state)) == SKIP;
    }

    @Override protected List<Entry> rows() {
        // The rows follow the kind order of the constants above.
        return List.of(
            kindRow(CROPS, Items.WHEAT),
            kindRow(SAPLINGS, Items.OAK_SAPLING),
            kindRow(FLOWERS, Items.POPPY),
            kindRow(MUSHROOMS, Items.RED_MUSHROOM)
        );
    }
}
