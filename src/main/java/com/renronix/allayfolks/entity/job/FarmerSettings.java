package com.renronix.allayfolks.entity.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What a farmer does once a crop is ripe: harvest it or skip it, per plant, plus two standing
 * rules. Replanting is on by default; keep-seeds is off by default.
 */
public final class FarmerSettings extends JobSettings {

    /**
     * Mode numbers are indexes into MODES, so the two must stay in the same order.
     */
    public static final int HARVEST = 0, SKIP = 1;

    public static final Toggle REPLANT = new Toggle("replant", Items.WHEAT_SEEDS, true);
    public static final Toggle KEEP_SEEDS = new Toggle("keep_seeds", Items.BEETROOT_SEEDS, false);

    private static final String[] MODES = {"harvest", "skip"};

    @Override public String id() { return "farmer"; }
    @Override public String[] modes() { return MODES; }
    @Override public List<Toggle> toggles() { return List.of(REPLANT, KEEP_SEEDS); }

    /** Off replant means keep-seeds never gets a say, so the badge stops there. */
    @Override public int summaryB() { return !isOn(REPLANT) ? SKIP : isOn(KEEP_SEEDS) ? 2 : HARVEST; }

    @Override protected boolean rowsAreBlocks() { return true; }

    /** A plant is recognised in whatever stage; the row is keyed on its listed plant's default state. */
    @Override protected String keyOfBlock(BlockState state) {
        // Blocks that are not a listed plant get no key, so they have no row.
        Block plant = FarmCrops.listedPlant(state.getBlock());
        return plant != null ? FarmCrops.keyOf(plant.defaultBlockState()) : null;
    }

    /** Farmer only: whether the crop holding this plant is one to leave standing. */
    boolean skips(BlockState plant) {
        // A default setup harvests every ripe crop, so the per-plant lookup is skipped.
        return !isDefault() && modeOf(FarmCrops.keyOf(plant)) == SKIP;
    }

    /** One row per listed plant found in the block registry. */
    @Override protected List<Entry> rows() {
        Map<String, Block> shown = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Block plant = FarmCrops.listedPlant(block);
            // Different stages or blocks can lead to the same plant key; keepPlainest decides
            // which block stays for that key.
            if (plant != null) keepPlainest(shown, FarmCrops.keyOf(plant.defaultBlockState()), plant);
        }
        List<Entry> list = new ArrayList<>();
        // HashMap order is not fixed, so row order can differ between runs.
        shown.forEach((key, block) -> list.add(blockRow(key, block)));
        return list;
    }
}
