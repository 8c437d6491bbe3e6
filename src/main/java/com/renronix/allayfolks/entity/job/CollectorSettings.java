package com.renronix.allayfolks.entity.job;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What a Collector picks up, one per item. {@code PICK_UP} or {@code LEAVE}.
 *
 * <p>With nothing set, the worker picks up everything.
 */
public final class CollectorSettings extends JobSettings {

    /**
     * Mode numbers index MODES: 0 is "pick_up" and 1 is "leave". Keep the two in the same order.
     */
    public static final int PICK_UP = 0, LEAVE = 1;

    /** Whether the worker sorts its haul into chests. On by default. */
    public static final Toggle SORT = new Toggle("sort", Items.CHEST, true);

    private static final String[] MODES = { "pick_up", "leave" };

    @Override
    public List<Toggle> toggles() {
        return List.of(SORT);
    }

    /** Summary slot B: 0 while sorting is on, 1 while it is off. */
    @Override
    public int summaryB() {
        return isOn(SORT) ? PICK_UP : LEAVE;
    }

    /** Whether the haul gets sorted into chests. */
    public boolean sorts() {
        return isOn(SORT);
    }

    @Override public String id()         { return "collector"; }
    @Override public String[] modes()    { return MODES; }

    /**
     * The registry id as text, such as "minecraft:wheat", is the key under which each item's mode
     * is looked up.
     */
    static String keyOf(Item item) { return BuiltInRegistries.ITEM.getKey(item).toString(); }

    @Override
    protected String keyOfEntity(Entity entity) {
        // Any entity but an item drop holding a non-empty stack has no key and yields null.
        return entity instanceof ItemEntity item && !item.getItem().isEmpty()
                ? keyOf(item.getItem().getItem()) : null;
    }

    /** Whether this stack is one the worker walks past. */
    boolean leaves(ItemStack stack) {
        // With nothing set, the per-item mode is never read, so every stack is picked up.
        return !isDefault() && modeOf(keyOf(stack.getItem())) == LEAVE;
    }

    /** The whole item catalog, air left out. */
    @Override
    protected List<Entry> rows() {
        List<Entry> rows = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item != Items.AIR) rows.add(itemRow(keyOf(item), item));
        }
        return rows;
    }
}
