package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.client.renderer.BagGeo;
import com.renronix.allayfolks.item.BackpackOpeners;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * A backpack picked up from the ground: for a moment after the block is gone, the bag plays its lift and flies
 * from where it stood to the player who took it - onto their back when worn, shrinking into them otherwise.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BackpackLifts {
    /** How long a lift takes, in ticks. */
    private static final int LIFT_TICKS = 10;
    /** Full-bright light for the flying bag. */
    private static final int LIGHT = 0xF000F0;

    /** One lift in flight. */
    private static final class Lift {
        final BackpackOpeners.LiftPayload payload;
        final BagGeo.Bag bag = new BagGeo.Bag();
        final long start;

        Lift(BackpackOpeners.LiftPayload payload, long start) {
            this.payload = payload;
            this.start = start;
            bag.look = payload.look();
            bag.placed = true;
            bag.showNow("floor_lift");
        }
    }

    private static final List<Lift> LIFTS = new ArrayList<>();

    private BackpackLifts() {
    }

    /** Starts playing a lift sent by the server. */
    public static void start(BackpackOpeners.LiftPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        LIFTS.add(new Lift(payload, level.getGameTime()));
    }

    @SubscribeEvent
    static void onSubmit(SubmitCustomGeometryEvent event) {
        if (LIFTS.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            LIFTS.clear();
            return;
        }
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        // Lifts that have landed are dropped.
        LIFTS.removeIf(lift -> (now - lift.start) + partial >= LIFT_TICKS);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack pose = event.getPoseStack();
        for (Lift lift : LIFTS) {
            BackpackOpeners.LiftPayload payload = lift.payload;
            // 0 when the lift starts, 1 when it lands, easing in and out.
            float t = Mth.clamp(((now - lift.start) + partial) / LIFT_TICKS, 0F, 1F);
            float ease = t * t * (3F - 2F * t);
            Vec3 from = Vec3.atBottomCenterOf(payload.pos());
            float fromYaw = Direction.from2DDataValue(payload.facing()).toYRot();
            Entity player = level.getEntity(payload.player());
            // The player gone from view: the bag only rises where it stood.
            Vec3 to = player == null ? from.add(0, 1, 0) : player.getPosition(partial).add(0, payload.onBack() ? 0.75 : 1.0, 0);
            float toYaw = player == null ? fromYaw : player.getViewYRot(partial) + 180F;
            Vec3 at = from.lerp(to, ease);
            float yaw = Mth.rotLerp(ease, fromYaw, toYaw);
            // Into the inventory it shrinks away; onto the back it keeps its size.
            float scale = payload.onBack() ? 1F : 1F - ease * 0.8F;
            pose.pushPose();
            pose.translate(at.x - camera.x, at.y - camera.y, at.z - camera.z);
            pose.rotateDegrees(Axis.YP, 180F - yaw);
            pose.scale(scale, scale, scale);
            // As the placed block draws it: up to the bag's middle, then flipped.
            pose.translate(0F, 0.7375F, 0.359375F);
            pose.rotateDegrees(Axis.XP, 180F);
            BagGeo.draw(lift.bag, pose, event.getSubmitNodeCollector(), LIGHT, partial);
            pose.popPose();
        }
    }
}
