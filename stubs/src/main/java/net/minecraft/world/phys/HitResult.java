// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.phys;

/** Where a ray hit, and what kind of thing it hit. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }
    public abstract Type getType();
    public double distanceTo(net.minecraft.world.entity.Entity e) { return location.distanceToSqr(e.getX(), e.getY(), e.getZ()); }

    public enum Type { MISS, BLOCK, ENTITY }
}
