/*
 * Keeps the beekeeper's per-kind choice, harvest or skip, for honey bottles and honeycombs, and
 * answers through skips whether the job should pass a kind by.
 */
package com.renronix.allayfolks.entity.job;

import java.util.List;

import net.minecraft.world.item.Items;

/** Beekeeper: per kind — harvest or skip honey bottles and honeycombs. */
public final class BeekeeperSettings extends JobSettings {
    /**
     * Mode indexes into MODES, so their order must match that array.
     */
    public static final int HARVEST = 0;
    public static final int SKIP = 1;

    public static final String HONEY = "honey";
    public static final String COMB = "comb";

    private static final String[] MODES = {"harvest", "skip"};

    @Override
    public String id() {
        return "beekeeper";
    }

    @Override
    public String[] modes() {
        return MODES;
    }

    @Override
    protected boolean rowsAreEverywhere() {
        return true;
    }

    /**
     * In pickHive, skipping comb also stops collecting stored hive produce, not just shear work.
     */
    boolean skips(String kind) {
        return modeOf(kind) == SKIP;
    }

    @Override
    protected List<Entry> rows() {
        return List.of(
                kindRow(HONEY, Items.HONEY_BOTTLE),
                kindRow(COMB, Items.HONEYCOMB));
    }
}
