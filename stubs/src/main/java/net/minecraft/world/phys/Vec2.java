// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.phys;

/** A float pair (also used for pitch/yaw). */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
    public Vec2 add(Vec2 o) { return new Vec2(x + o.x, y + o.y); }
    public float length() { return (float) Math.sqrt(x * x + y * y); }
    @Override
    public boolean equals(Object o) { return o instanceof Vec2 v && v.x == x && v.y == y; }
    @Override
    public int hashCode() { return Float.hashCode(x) * 31 + Float.hashCode(y); }
}
