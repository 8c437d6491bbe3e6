package com.renronix.allayfolks.client;

import com.renronix.allayfolks.entity.SpiritSightings;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.registry.ModEntityTypes;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-only: holds a stand-in spirit shown at a sighting. It is added to the
 * client level only and carries {@link SpiritAllay#visionOnly}.
 *
 * @see SpiritSightings
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class SpiritVision {
    /** Negative ids, clear of real entity ids. */
    private static final int FIRST_ID = -760_000;

    /**
     * At most one sighting is shown; showing another discards this one.
     */
    @Nullable private static SpiritAllay waiting;
    private static int waitingId;

    private SpiritVision() {
    }

    public static boolean isVision(Entity entity) {
        return entity instanceof SpiritAllay allay && allay.visionOnly;
    }

    /** Id of the shown sighting, or 0 when none is shown. */
    public static int waitingId() {
        // A removed entity also reads as 0.
        return waiting == null || waiting.isRemoved() ? 0 : waitingId;
    }

    @Nullable
    public static SpiritAllay waitingForTour() {
        return waitingId() != 0 ? waiting : null;
    }

    /** Shows a sighting, or clears it once its ticks have run out. */
    public static void seen(SpiritSightings.SightingPayload sighting) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (sighting.ticks() <= 0) {
            // Over: clear it only if it is the one shown.
            if (sighting.id() == waitingId) clear();
            return;
        }

        // The previous one is dropped first, so if creation fails below, nothing is shown.
        clear();
        SpiritAllay spirit = ModEntityTypes.ALLAY_SPIRIT.get().create(level, EntitySpawnReason.COMMAND);
        if (spirit == null) return;
        spirit.visionOnly = true;
        // Example: sighting id 5 gives entity id -760005, so different non-negative ids never
        // collide.
        spirit.setId(FIRST_ID - sighting.id());
        spirit.setSilent(true);
        spirit.setNoGravity(true);
        spirit.noPhysics = true;
        spirit.setPermanentlyInvulnerable(true);
        spirit.snapTo(sighting.x(), sighting.y(), sighting.z(), sighting.yaw(), 0);
        // Old position equals the snapped one, so the first frame doesn't interpolate from
        // elsewhere.
        spirit.setOldPosAndRot();
        face(spirit, sighting.yaw());
        level.addEntity(spirit);
        // The pose is set once the entity is in the level.
        spirit.setCameraPose(sighting.pose());
        waiting = spirit;
        waitingId = sighting.id();
    }

    private static void face(SpiritAllay spirit, float yaw) {
        spirit.setYRot(yaw);
        spirit.yRotO = yaw;
        spirit.yBodyRot = yaw;
        spirit.yBodyRotO = yaw;
        spirit.yHeadRot = yaw;
        spirit.yHeadRotO = yaw;
    }

    private static void clear() {
        ClientLevel level = Minecraft.getInstance().level;
        // Only the level it was added to holds it; after a level change there is nothing to
        // remove.
        if (waiting != null && level != null && waiting.level() == level) {
            level.removeEntity(waiting.getId(), Entity.RemovalReason.DISCARDED);
        }
        waiting = null;
        waitingId = 0;
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        if (waiting == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || waiting.level() != minecraft.level || waiting.isRemoved()
                || minecraft.player != null && minecraft.player.distanceToSqr(waiting) > 96 * 96
        ) {
            clear(); // walked off, changed dimension, or the world closed
            return;
        }
        // Hold it in place, without motion, facing the same way.
        Vec3 pos = waiting.position();
        waiting.setPos(pos.x, pos.y, pos.z);
        waiting.setDeltaMovement(Vec3.ZERO);
        // Every rotation field, including the old ones, is rewritten to the body yaw so no turn is
        // interpolated.
        face(waiting, waiting.yBodyRot);
    }

    @SubscribeEvent
    static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drop the handle without touching the level.
        waiting = null;
        waitingId = 0;
    }
}
