// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class DefaultRandomPos {
    private DefaultRandomPos() {
    }

    /** A random spot within the ranges that lies away from the given position, or null. */
    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 away = mob.position().subtract(awayFrom);
        return AirAndWaterRandomPos.getPos(mob, horizontal, vertical, 0, away.x, away.z, (float) (Math.PI / 2));
    }
}
