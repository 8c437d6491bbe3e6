package com.renronix.allayfolks.build;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Changes to a blueprint, item by item: an item is either skipped or swapped
 * for another block item.
 */
public final class BuildChoices {
    /** The most choices kept. */
    public static final int MOST = 128;

    /** Item asked for to the item used instead, air where it is skipped. */
    private final Map<Item, Item> changes = new LinkedHashMap<>();

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public Map<Item, Item> all() {
        return Collections.unmodifiableMap(changes);
    }

    public boolean skips(Item item) {
        // Air is the skip marker. An item with no choice gives null, which is not air, so it isn't
        // skipped.
        return changes.get(item) == Items.AIR;
    }

    /** What to use instead of this item, or null for the item itself. */
    @Nullable
    public Item swapFor(Item item) {
        Item to = changes.get(item);
        return to == null || to == Items.AIR ? null : to;
    }

    /** False if nothing changed. */
    public boolean skip(Item item) {
        // Air can't be a key, an item already skipped is left as it is, and a new key is refused
        // once MOST keys exist.
        if (item == Items.AIR || skips(item) || !roomFor(item)) return false;
        changes.put(item, Items.AIR);
        return true;
    }

    /** False if nothing changed. */
    public boolean use(Item item, Item to) {
        // Air is not a BlockItem, so use can never record a skip. Setting the same swap again
        // reports no change.
        if (item == Items.AIR || to == item || !(to instanceof BlockItem) || to == changes.get(item) || !roomFor(item)) return false;
        changes.put(item, to);
        return true;
    }

    /** False if there was nothing to forget. */
    public boolean reset(Item item) {
        return changes.remove(item) != null;
    }

    private boolean roomFor(Item item) {
        // An item already in the map can always be changed, even when MOST keys are reached.
        return changes.containsKey(item) || changes.size() < MOST;
    }

    public BuildChoices copy() {
        BuildChoices copy = new BuildChoices();
        copy.changes.putAll(changes);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Map equality ignores insertion order.
        return other instanceof BuildChoices choices && choices.changes.equals(changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        changes.forEach((item, to) -> {
            CompoundTag one = new CompoundTag();
            one.putString("Item", BuiltInRegistries.ITEM.getKey(item).toString());
            // A skip is saved as an entry with no "Use" key.
            if (to != Items.AIR) one.putString("Use", BuiltInRegistries.ITEM.getKey(to).toString());
            list.add(one);
        });
        return list;
    }

    public static BuildChoices load(ListTag list) {
        BuildChoices choices = new BuildChoices();
        // Loading goes through skip and use, so the same rules and the MOST limit apply. Entries
        // that break them are dropped.
        for (Tag tag : list) {
            if (!(tag instanceof CompoundTag one)) continue;
            Item item = itemOf(one.getStringOr("Item", ""));
            if (item == Items.AIR) continue;
            if (!one.contains("Use")) { choices.skip(item); continue; }
            Item to = itemOf(one.getStringOr("Use", ""));
            if (to != Items.AIR) choices.use(item, to);
        }
        return choices;
    }

    private static Item itemOf(String id) {
        Identifier key = Identifier.tryParse(id);
        // An unparsable id gives air, which load then ignores.
        return key == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(key);
    }

    /**
     * The item a choice about this state is keyed on: the first item it costs,
     * else the block's own item, or null where there is none.
     */
    @Nullable
    public static Item keyItem(LevelReader level, BlockState state) {
        BlueprintItems.Cost cost = BlueprintItems.of(level, state);
        // The choice is keyed on the first item the state costs.
        if (cost != null && !cost.takes().isEmpty()) return cost.takes().get(0).getItem();
        Item own = state.getBlock().asItem();
        return own == Items.AIR ? null : own;
    }

    /**
     * The state to build in place of the blueprint's, with the choices
     * applied, or null where the block is skipped.
     */
    @Nullable
    public BlockState apply(LevelReader level, BlockState state) {
        // With no choices at all, every state is returned unchanged.
        if (changes.isEmpty() || state.isAir()) return state;
        BlueprintItems.Cost cost = BlueprintItems.of(level, state);
        // Skipping a tool skips every block whose cost names that tool.
        if (cost != null && cost.tool() != null && skips(cost.tool())) return null;
        Item key = keyItem(level, state);
        if (key == null) return state; // a block with no item of its own
        if (skips(key)) return null;
        Item to = swapFor(key);
        if (to instanceof BlockItem block) {
            BlockState swapped = sameShape(state, block.getBlock());
            // The swap applies only if the new state has a known cost; otherwise the original
            // block is kept.
            if (swapped != null && BlueprintItems.of(level, swapped) != null) state = swapped;
        }
        // skipped water buckets: no waterlogging
        if (skips(Items.WATER_BUCKET) && state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            state = state.setValue(BlockStateProperties.WATERLOGGED, false);
        }
        // skipped honeycomb: the unwaxed block instead
        if (skips(Items.HONEYCOMB) && BlueprintItems.unwaxed(state.getBlock()) instanceof BlockItem plain) {
            BlockState unwaxed = sameShape(state, plain.getBlock());
            if (unwaxed != null) state = unwaxed;
        }
        // skipped plant: an empty flower pot
        if (state.getBlock() instanceof FlowerPotBlock pot && pot.getPotted() != Blocks.AIR) {
            Item plant = keyItem(level, pot.getPotted().defaultBlockState());
            if (plant != null && skips(plant)) state = Blocks.FLOWER_POT.defaultBlockState();
        }
        // skipped candle: a plain cake
        if (state.getBlock() instanceof CandleCakeBlock && cost != null && cost.takes().size() > 1
                && skips(cost.takes().get(1).getItem())) {
            state = Blocks.CAKE.defaultBlockState();
        }
        return state;
    }

    /**
     * The given block's default state with every property value copied over
     * from the old state where the block has that property and value.
     */
    @Nullable
    static BlockState sameShape(BlockState state, Block block) {
        if (block == Blocks.AIR) return null;
        BlockState out = block.defaultBlockState();
        for (Property property : state.getProperties()) {
            Property mine = block.getStateDefinition().getProperty(property.getName());
            if (mine == null) continue;
            // Values are matched by name, so facing=north carries over to any block whose facing
            // property accepts "north". Properties the new block lacks, or values it rejects, keep
            // the default.
            String value = property.getName(state.getValue(property));
            Optional<?> read = mine.getValue(value);
            if (read.isPresent()) out = out.setValue(mine, (Comparable) read.get());
        }
        return out;
    }

    /** How this item is shown: itself, what it is swapped for, or nothing if skipped. */
    public ItemStack shownFor(Item item) {
        Item to = changes.get(item);
        // An item with no choice is shown as itself.
        if (to == null) return new ItemStack(item);
        return to == Items.AIR ? ItemStack.EMPTY : new ItemStack(to);
    }
}
