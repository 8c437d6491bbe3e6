// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class AirAndWaterRandomPos {
    private AirAndWaterRandomPos() {
    }

    /**
     * A random free spot up to the ranges away, in a direction within the given angle of (x, z),
     * or null when ten tries find none.
     */
    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical, int yOffset, double x, double z, float angle) {
        RandomSource random = mob.getRandom();
        double base = Math.atan2(z, x);
        for (int i = 0; i < 10; i++) {
            double dir = base + (random.nextDouble() * 2.0 - 1.0) * angle;
            double dist = Math.sqrt(random.nextDouble()) * horizontal;
            int dy = random.nextInt(2 * vertical + 1) - vertical + yOffset;
            BlockPos pos = BlockPos.containing(mob.getX() + Math.cos(dir) * dist, mob.getY() + dy, mob.getZ() + Math.sin(dir) * dist);
            if (mob.level().getBlockState(pos).getCollisionShape(mob.level(), pos).isEmpty()) return Vec3.atBottomCenterOf(pos);
        }
        return null;
    }
}
