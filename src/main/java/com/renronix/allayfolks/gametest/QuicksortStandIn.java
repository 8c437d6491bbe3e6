package com.renronix.allayfolks.gametest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Stands in for the quicksort side of the chest calls: records each open and close call,
 * how many items the chest held when it closed, and where.
 */
public final class QuicksortStandIn {
    /**
     * One shared instance whose lists only ever grow; nothing here clears them between uses.
     */
    private static final QuicksortStandIn INSTANCE = new QuicksortStandIn();
    public final List<String> calls = new ArrayList<>();
    public final List<Integer> itemsAtClose = new ArrayList<>();
    public final List<String> closedAt = new ArrayList<>();

    public static QuicksortStandIn getInstance() { return INSTANCE; }

    public void onChestOpened(ChestBlockEntity chest) {
        this.calls.add("open " + at(chest.getBlockPos()));
    }

    /** Counts the items in every slot at the moment of closing. */
    public void onChestClosed(ChestBlockEntity chest) {
        this.calls.add("close " + at(chest.getBlockPos()));
        int items = 0;
        // Sums stack counts over every slot, so an empty chest records 0 and slots holding 64 and
        // 3 record 67.
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            items += chest.getItem(slot).getCount();
        }
        // itemsAtClose and closedAt get one entry per close, so the same index pairs a count with
        // its position.
        this.itemsAtClose.add(items);
        this.closedAt.add(at(chest.getBlockPos()));
    }

    /**
     * Position (1, 64, -3) gives "1,64,-3".
     */
    private static String at(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
}
