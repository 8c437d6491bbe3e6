// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Something blocks can be read from. */
public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /**
     * Follows the ray from the context's start to its end block by block, and returns the first
     * block whose shape (collision or outline, as asked) the ray passes through; a miss at the end
     * otherwise.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        return traverseBlocks(from, to, context, (ray, pos) -> clipBlock(ray, pos, from, to),
                ray -> BlockHitResult.miss(to, Direction.getApproximateNearest(from.subtract(to)), BlockPos.containing(to)));
    }

    /**
     * Walks the blocks a line passes through, from {@code from} to {@code to}, handing each to
     * {@code tester} until it answers non-null; {@code onFail} answers when none did.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context,
                                   java.util.function.BiFunction<C, BlockPos, T> tester,
                                   java.util.function.Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int endX = Mth.floor(to.x), endY = Mth.floor(to.y), endZ = Mth.floor(to.z);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0, stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0, stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1 - (from.x - x) : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1 - (from.y - y) : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1 - (from.z - z) : from.z - z);
        // The walk stops after 4096 blocks and answers onFail; the game's traversal has no such
        // cap.
        for (int guard = 0; guard < 4096; guard++) {
            T found = tester.apply(context, new BlockPos(x, y, z));
            if (found != null) return found;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) { x += stepX; tMaxX += tDeltaX; }
            else if (tMaxY < tMaxZ) { y += stepY; tMaxY += tDeltaY; }
            else { z += stepZ; tMaxZ += tDeltaZ; }
        }
        return onFail.apply(context);
    }

    /** The ray's hit on one block's shape, or null. */
    @Nullable
    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = context.getBlockShape(state, this, pos);
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB part : shape.toAabbs()) {
            Optional<Vec3> at = part.move(pos.getX(), pos.getY(), pos.getZ()).clip(from, to);
            if (at.isPresent() && at.get().distanceToSqr(from) < bestDistance) {
                bestDistance = at.get().distanceToSqr(from);
                // Every hit here has inside set to false, where the game marks a ray that starts
                // inside the shape as inside.
                best = new BlockHitResult(at.get(), faceHit(at.get(), pos, part), pos, false);
            }
        }
        // Fluids are tried only when no block shape was hit, and then as a full cube hit on its UP
        // face; the game clips the fluid's own shape and keeps the nearer hit.
        if (best == null && context.fluid() != ClipContext.Fluid.NONE) {
            FluidState fluid = getFluidState(pos);
            // WATER acts like SOURCE_ONLY here, taking any source fluid, while the game's WATER
            // takes any water, flowing too.
            if (!fluid.isEmpty() && (context.fluid() == ClipContext.Fluid.ANY || fluid.isSource())) {
                Optional<Vec3> at = new AABB(pos).clip(from, to);
                if (at.isPresent()) best = new BlockHitResult(at.get(), Direction.UP, pos, false);
            }
        }
        return best;
    }

    private static Direction faceHit(Vec3 at, BlockPos pos, AABB part) {
        double lx = at.x - pos.getX(), ly = at.y - pos.getY(), lz = at.z - pos.getZ();
        double[] gaps = {Math.abs(ly - part.minY), Math.abs(ly - part.maxY), Math.abs(lz - part.minZ),
                Math.abs(lz - part.maxZ), Math.abs(lx - part.minX), Math.abs(lx - part.maxX)};
        Direction[] faces = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        int best = 0;
        for (int i = 1; i < 6; i++) if (gaps[i] < gaps[best]) best = i;
        return faces[best];
    }
}
