/*
 * Makes an allay follow a player while a light counted by CarriedLights is in its main hand. A
 * tame allay follows its owner, and an untamed one follows the nearest player within 16 blocks on
 * the server. The goal stops when the allay perches, guides, heads home or goes home for the
 * night. Each tick it looks at the player, lets the allay catch up if it is stuck or far away, and
 * otherwise paths toward the player until close.
 */
package com.renronix.allayfolks.entity.ai;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CarriedLights;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class FollowWhileHoldingLightGoal extends Goal {
    private static final TargetingConditions TARGETING = TargetingConditions.forNonCombat().range(16.0D).ignoreLineOfSight();
    /**
     * Squared so it can be compared with distanceToSqr without a square root, which makes it 6.25
     * for 2.5 blocks.
     */
    private static final double STOP_DISTANCE_SQR = 2.5D * 2.5D;
    private static final double TELEPORT_DISTANCE = 20.0D;

    private final AbstractModAllay allay;
    private final double speedModifier;
    /**
     * Set by canUse and cleared by stop, so tick can rely on it being non-null.
     */
    private Player player;

    public FollowWhileHoldingLightGoal(AbstractModAllay allay, double speedModifier) {
        this.allay = allay;
        this.speedModifier = speedModifier;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!this.isHoldingLightSource()
                || this.allay.isPerched()
                || this.allay.isGuiding()
                || this.allay.isHeadingHome()
                || this.allay.isGoingHomeForNight()) {
            return false;
        }
        this.player = this.allay.isTame()
                ? this.allay.getOwner()
                : (this.allay.level() instanceof ServerLevel serverLevel
                ? serverLevel.getNearestPlayer(TARGETING, this.allay)
                : null);
        return this.player != null;
    }

    @Override
    public boolean canContinueToUse() {
        return this.player != null
                && this.player.isAlive()
                && !this.player.isRemoved()
                && (!this.allay.isTame() || this.allay.isOwnedBy(this.player))
                && this.isHoldingLightSource()
                && !this.allay.isPerched()
                && !this.allay.isGuiding()
                && !this.allay.isHeadingHome()
                && !this.allay.isGoingHomeForNight();
    }

    @Override
    public void stop() {
        this.player = null;
        this.allay.getNavigation().stop();
    }

    @Override
    public void tick() {
        this.allay.getLookControl().setLookAt(this.player, this.allay.getMaxHeadYRot() + 20, this.allay.getMaxHeadXRot());
        // When the catch-up step handles this tick, normal pathing is skipped.
        if (this.allay.catchUpIfStuckOrFar(this.player, TELEPORT_DISTANCE)) {
            return;
        }
        if (this.allay.distanceToSqr(this.player) < STOP_DISTANCE_SQR) {
            this.allay.getNavigation().stop();
            return;
        }
        this.allay.getNavigation().moveTo(this.player, this.speedModifier);
    }

    private boolean isHoldingLightSource() {
        ItemStack stack = this.allay.getItemInHand(InteractionHand.MAIN_HAND);
        return CarriedLights.isLight(stack);
    }
}
