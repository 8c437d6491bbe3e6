package com.renronix.allayfolks.photo;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The camera flash: shown to nearby players, and startling the mobs close to the camera.
 * Allays get startled; other non-hostile mobs try to run away from it.
 */
public final class PhotoFlash {
    private PhotoFlash() {}

    /** How far away players see the flash, and how close a mob must be to be startled. */
    public static final double SEEN = 64.0;
    /**
     * In blocks from the camera's centre.
     */
    public static final double STARTLES = 8.0;
    /**
     * Speed modifier passed to moveTo.
     */
    private static final double FLEE_SPEED = 1.4;

    /** Sends the flash to every nearby player except the taker, then startles mobs around the camera. */
    public static void go(ServerLevel level, com.renronix.allayfolks.block.CameraBlockEntity camera,
            net.minecraft.server.level.ServerPlayer taker) {
        BlockPos pos = camera.getBlockPos();
        Vec3 centre = Vec3.atCenterOf(pos);
        net.minecraft.network.protocol.common.custom.CustomPacketPayload packet =
                new PhotoPayloads.FlashPayload(pos, camera.worldYaw(), camera.pitch());
        for (net.minecraft.server.level.ServerPlayer player : level.players()) {
            if (player == taker) continue;
            // SEEN * SEEN is 64 squared; squared distances avoid a square root. hasChannel limits
            // sending to clients that registered the payload.
            if (player.distanceToSqr(centre) < SEEN * SEEN
                    && player.connection.hasChannel(packet))
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, packet);
        }
        startle(level, centre);
    }

    public static void startle(ServerLevel level, Vec3 centre) {
        // The box prefilters. The predicate cuts it down to a sphere of radius STARTLES.
        AABB near = new AABB(centre, centre).inflate(STARTLES);
        for (PathfinderMob mob : level.getEntitiesOfClass(PathfinderMob.class, near,
                candidate -> candidate.isAlive() && candidate.distanceToSqr(centre) < STARTLES * STARTLES)) {
            // Allays only get their own startle and never flee.
            if (mob instanceof AbstractModAllay allay) {
                allay.startle();
                continue;
            }
            // Enemies and mobs with no AI stay where they are.
            if (!(mob instanceof net.minecraft.world.entity.monster.Enemy)
                    && !mob.isNoAi()) {
                double now = Math.sqrt(mob.distanceToSqr(centre));
                Vec3 best = null;
                // A spot must be more than 2 blocks farther than the mob's current distance to
                // count.
                double bestFar = now + 2;
                // Up to 12 random tries; the farthest reachable spot wins.
                for (int attempt = 0; attempt < 12; attempt++) {
                    // Up to 8 blocks horizontally and 3 vertically, away from the flash.
                    Vec3 spot = DefaultRandomPos.getPosAway(mob, 8, 3, centre);
                    // Only reachable spots farther from the flash than the best so far count.
                    if (spot != null && spot.distanceTo(centre) > bestFar) {
                        net.minecraft.world.level.pathfinder.Path path =
                                mob.getNavigation().createPath(spot.x, spot.y, spot.z, 0);
                        if (path != null && path.canReach()) { best = spot; bestFar = spot.distanceTo(centre); }
                    }
                }
                // If no try succeeded, the mob does not move.
                if (best != null)
                    mob.getNavigation().moveTo(best.x, best.y, best.z, FLEE_SPEED);
            }
        }
    }
}
