package com.renronix.allayfolks.entity.job;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The surface a grid panel needs from whatever drives it: the kinds with their icons and names,
 * and a save/load of the per-kind values. Two shapes implement it - {@link KindFilter} (three
 * modes per kind) and {@link KindCounts} (a count per kind).
 */
public interface KindGrid {
    /** The kinds, in row order. */
    List<String> shownKinds();

    /**
     * Called for every shown kind, including OTHER and kinds no longer registered.
     */
    ItemStack kindIcon(String kind);

    Component kindName(String kind);

    /** Translation key prefix for the grid's own texts. */
    String langPrefix();

    /** Whether no per-kind value is set. */
    boolean isDefault();

    CompoundTag save();

    /**
     * Replaces all state; an empty tag restores the defaults.
     */
    void load(CompoundTag tag);

    /**
     * Afterwards isDefault() is true.
     */
    void reset();
}
