// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

/** How fast and how far a walking entity's limbs swing. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float target, float factor, float scale) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed * scale;
    }

    public float speed() {
        return speed;
    }

    public boolean isMoving() {
        return speed > 1.0E-5F;
    }
}
