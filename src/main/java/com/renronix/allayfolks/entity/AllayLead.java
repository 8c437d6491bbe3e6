package com.renronix.allayfolks.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Leads a player to a spot: the allay flies a little ahead of them along the way, and when they
 * fall behind it waits, faces them and beckons now and then.
 */
final class AllayLead {
    /** How far ahead of the player, toward the spot, the allay flies. */
    private static final double AHEAD = 4.0;
    /** Farther from the player than this, the allay waits for them. */
    private static final double WAIT_DISTANCE = 9.0;
    /** Ticks between two beckons while waiting. */
    private static final int BECKON_TICKS = 60;
    private static final double LEAD_SPEED = 1.2;

    private final AbstractModAllay allay;
    /** The guide tick of the last beckon. */
    private int lastBeckon = -BECKON_TICKS;

    AllayLead(AbstractModAllay allay) {
        this.allay = allay;
    }

    /** Forgets the last beckon, for a fresh lead. */
    void reset() {
        this.lastBeckon = -BECKON_TICKS;
    }

    /** One step of leading the player to the target; guideTicks counts the steps of the lead. */
    void lead(Player player, Vec3 target, int guideTicks) {
        if (allay.distanceToSqr(player) > WAIT_DISTANCE * WAIT_DISTANCE) {
            allay.getNavigation().stop();
            allay.getLookControl().setLookAt(player);
            if (guideTicks - lastBeckon >= BECKON_TICKS) {
                lastBeckon = guideTicks;
                allay.triggerAnim("movement", "interact1");
            }
            return;
        }
        Vec3 from = player.position().add(0.0, 1.0, 0.0);
        Vec3 way = target.subtract(from);
        double left = way.length();
        // Close to the spot, the allay waits over the spot itself.
        Vec3 spot = left <= AHEAD ? target : from.add(way.scale(AHEAD / left));
        allay.getNavigation().moveTo(spot.x, spot.y, spot.z, LEAD_SPEED);
        allay.getLookControl().setLookAt(target);
    }
}
