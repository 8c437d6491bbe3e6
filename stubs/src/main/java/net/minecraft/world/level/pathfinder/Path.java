// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/** A way to a target, and whether it gets there. */
public class Path {
    private final BlockPos target;
    private final boolean reached;

    public Path(BlockPos target, boolean reached) {
        this.target = target;
        this.reached = reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    public boolean canReach() {
        return reached;
    }
}
