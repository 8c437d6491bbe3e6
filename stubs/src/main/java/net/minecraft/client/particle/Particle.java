// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** One particle: its place, motion and age. Each tick it ages, falls by its gravity and slows by its friction. */
public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected boolean hasPhysics = true;
    protected boolean onGround;
    protected boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        this.lifetime = (int) (4.0F / (this.random.nextFloat() * 0.9F + 0.1F));
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    /** Moves by the given amount; with physics, a move down into a solid block stops on it. */
    public void move(double dx, double dy, double dz) {
        double ny = y + dy;
        if (hasPhysics && dy < 0 && !level.getBlockState(BlockPos.containing(x + dx, ny, z + dz)).isAir()) {
            ny = Math.floor(ny) + 1.0;
            yd = 0;
            onGround = true;
        } else {
            onGround = false;
        }
        x += dx;
        y = ny;
        z += dz;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    /** Packed block and sky light; the stand-in level has no light engine, so everything is lit fully. */
    protected int getLightCoords(float partialTick) {
        return 15 << 20 | 15 << 4;
    }
}
