// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a mob straight towards a wanted position at its speed times a modifier, for the tick it is
 * set in: whoever leads the mob (its navigation, a job) sets it again each tick.
 */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() {
        return hasWanted;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        hasWanted = true;
    }

    public double getWantedY() {
        return wantedY;
    }

    public void tick() {
        if (!hasWanted) return;
        Vec3 to = new Vec3(wantedX - mob.getX(), wantedY - mob.getY(), wantedZ - mob.getZ());
        double length = to.length();
        double base = mob.getSpeed() > 0 ? mob.getSpeed()
                : mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        double step = base * speedModifier;
        if (length < 1.0E-4) {
            hasWanted = false;
            mob.setDeltaMovement(Vec3.ZERO);
            return;
        }
        mob.setDeltaMovement(to.scale(Math.min(1.0, step / length)));
        hasWanted = false;
    }
}
