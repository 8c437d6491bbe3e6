// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.phys.Vec3;

/** How an entity moves smoothly on the client towards where the server put it. */
public interface InterpolationHandler {
    InterpolationTracker interpolationTracker();

    PositionAndRotation target();

    boolean interpolateTo(PositionPath path, float yRot, float xRot, boolean onGround);

    void interpolate();

    void applyPredictedMovement(Vec3 pos);

    boolean hasActiveInterpolation();

    void cancel();
}
