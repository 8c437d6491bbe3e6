// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.List;

/** A block-local shape kept as a list of boxes (in 0..1 block units). */
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /** Where the segment from a to b first hits the shape placed at pos, with the face hit; null if it misses. */
    @javax.annotation.Nullable
    public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                                                        net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.Vec3 best = null;
        net.minecraft.world.phys.AABB bestBox = null;
        for (net.minecraft.world.phys.AABB box : boxes) {
            net.minecraft.world.phys.AABB placed = box.move(pos.getX(), pos.getY(), pos.getZ());
            var hit = placed.clip(a, b);
            if (hit.isPresent() && (best == null || hit.get().distanceToSqr(a) < best.distanceToSqr(a))) {
                best = hit.get();
                bestBox = placed;
            }
        }
        if (best == null) return null;
        double eps = 1.0E-7;
        net.minecraft.core.Direction face;
        if (Math.abs(best.x - bestBox.minX) < eps) face = net.minecraft.core.Direction.WEST;
        else if (Math.abs(best.x - bestBox.maxX) < eps) face = net.minecraft.core.Direction.EAST;
        else if (Math.abs(best.y - bestBox.minY) < eps) face = net.minecraft.core.Direction.DOWN;
        else if (Math.abs(best.y - bestBox.maxY) < eps) face = net.minecraft.core.Direction.UP;
        else if (Math.abs(best.z - bestBox.minZ) < eps) face = net.minecraft.core.Direction.NORTH;
        else face = net.minecraft.core.Direction.SOUTH;
        return new net.minecraft.world.phys.BlockHitResult(best, face, pos, bestBox.contains(a));
    }
    public List<AABB> toAabbs() { return boxes; }
    /** The box around every part; throws on an empty shape, as callers check isEmpty() first. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }
    public double min(net.minecraft.core.Direction.Axis axis) { return isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }
    public double max(net.minecraft.core.Direction.Axis axis) { return isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }
    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }
}
