// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The world a path is looked for in. */
public class PathfindingContext {
    private final BlockGetter level;

    public PathfindingContext(BlockGetter level) {
        this.level = level;
    }

    public BlockGetter level() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
