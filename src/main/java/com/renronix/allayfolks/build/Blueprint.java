package com.renronix.allayfolks.build;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A blueprint: a named set of block placements.
 */
public record Blueprint(
    String name,
    /** Where it came from: one of the SOURCE_ constants. */
    String source,
    Vec3i size,
    List<Placed> blocks,
    Map<String, Integer> unknown
) {

    public static final String SOURCE_MOD = "mod";
    public static final String SOURCE_DATA = "data";
    public static final String SOURCE_WORLD = "world";
    public static final String SOURCE_FILE = "file";

    /** Defensive, immutable copies. */
    public Blueprint {
        // List.copyOf throws NullPointerException on a null list or a null placement, so every
        // stored placement is non-null.
        blocks = List.copyOf(blocks);
        unknown = Map.copyOf(unknown);
    }

    /** True when there is nothing to build. */
    public boolean isEmpty() {
        // Unknown entries don't count, so a blueprint holding only unknown blocks is empty.
        return blocks.isEmpty();
    }

    /** One placement. */
    public record Placed(BlockPos pos, BlockState state, @Nullable CompoundTag data) {
    }
}
