package com.renronix.allayfolks.client;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side boat boost: while the player steers a boat forward in water and one of the player's allays
 * is pushing it, the boat's movement is increased by a constant along its facing every tick.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class AllayBoatPushClient {

    private AllayBoatPushClient() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing is added while the game is paused.
        if (player == null || mc.level == null || mc.isPaused()) {
            return;
        }
        // Only a boat this player steers and that floats in water is boosted.
        if (!(player.getVehicle() instanceof AbstractBoat boat)
                || boat.getControllingPassenger() != player || !boat.isInWater()) {
            return;
        }
        if (!player.input.keyPresses.forward()) {
            return;
        }
        // Any of the player's pushing allays near the boat.
        boolean pushed = !mc.level.getEntitiesOfClass(AbstractModAllay.class, boat.getBoundingBox().inflate(4.0),
                a -> a.isPushingBoat() && a.isOwnedBy(player)).isEmpty();
        // An allay counts as pushing within 4 blocks of the boat's box, and only if it is owned by
        // this player.
        if (!pushed) {
            return;
        }
        // A horizontal unit vector along the boat's yaw. 0.015 is added each tick on top of the
        // boat's own movement.
        Vec3 forward = Vec3.directionFromRotation(0.0F, boat.getYRot());
        boat.setDeltaMovement(boat.getDeltaMovement().add(forward.scale(0.015)));
    }
}
