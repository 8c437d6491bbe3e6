// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Judges places for a flyer: open air, water, or blocked. */
public class FlyNodeEvaluator extends NodeEvaluator {
    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = context.getBlockState(pos);
        if (!state.getFluidState().isEmpty()) {
            return state.getFluidState().is(net.minecraft.world.level.material.Fluids.LAVA)
                    || state.getFluidState().is(net.minecraft.world.level.material.Fluids.FLOWING_LAVA)
                    ? PathType.LAVA : PathType.WATER;
        }
        return state.getCollisionShape(context.level(), pos).isEmpty() ? PathType.OPEN : PathType.BLOCKED;
    }
}
