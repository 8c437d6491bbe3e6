// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.ai.targeting;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/** Which entities count as targets: how far, and whether they must be in sight. */
public class TargetingConditions {
    private double range = -1.0;
    private boolean checkLineOfSight = true;

    private TargetingConditions() {
    }

    public static TargetingConditions forNonCombat() {
        return new TargetingConditions();
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    public boolean test(@Nullable LivingEntity looker, LivingEntity target) {
        if (looker == target || !target.isAlive() || target.isSpectator()) return false;
        if (looker != null) {
            if (range > 0 && looker.distanceToSqr(target) > range * range) return false;
            if (checkLineOfSight && !looker.hasLineOfSight(target)) return false;
        }
        return true;
    }
}
