package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.build.BuilderPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Outlines the build spots pushed by the server for a while, pulsing and then
 * fading out.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BuildSpotsOutline {

    /** How long a shown batch stays up, and how long it fades. */
    private static final int SHOW_TICKS = 300;
    /**
     * The batch fades over its last 40 of 300 ticks, so it holds full strength for the first 260.
     */
    private static final int FADE_TICKS = 40;
    /**
     * Packed as 0xRRGGBB and split into float channels in the renderer.
     */
    private static final int COLOUR = 0xFFD45A;

    /** Spots farther than this from the player are not drawn. */
    private static final double RANGE = 128.0;
    /**
     * Each face moves out by 0.004, so a one-block box becomes 1.008 wide.
     */
    private static final double GROW = 0.004;

    /** Client-local; the pushes are one-shot events. A fresh push replaces it. */
    private static List<BlockPos> spots = List.of();
    /**
     * The dimension current at push time; being anywhere else drops the batch.
     */
    private static ResourceKey<Level> dimension;
    /**
     * The game tick after which the batch is dropped, on the next render pass.
     */
    private static long until;

    private BuildSpotsOutline() {}

    /**
     * A push that arrives with no level is ignored. The copy keeps later changes to the payload's
     * list from reaching the outline.
     */
    public static void received(BuilderPayloads.SpotsPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        spots = List.copyOf(payload.spots());
        dimension = minecraft.level.dimension();
        until = minecraft.level.getGameTime() + SHOW_TICKS;
    }

    /** The spots currently held. */
    public static List<BlockPos> shown() {
        // Still returns an expired batch until a render pass clears it.
        return spots;
    }

    @SubscribeEvent
    static void onSubmit(SubmitCustomGeometryEvent event) {
        if (spots.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Disconnected, another dimension, or timed out: forget them.
        if (level == null || minecraft.player == null
                || level.dimension() != dimension
                || level.getGameTime() > until) {
            spots = List.of();
            return;
        }

        // Adding the partial tick keeps the pulse and the fade smooth between ticks.
        double time = level.getGameTime() + (double) minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Ticks left. The fade factor is left/40 clamped to 0..1, so at 20 ticks left alpha is
        // halved.
        float left = (float) (until - time);
        // Pulse, and fade out over the last ticks.
        float alpha = (0.75F + 0.2F * (float) Math.sin(time * 0.3))
                * Mth.clamp(left / (float) FADE_TICKS, 0.0F, 1.0F);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;

        float r = ((COLOUR >> 16) & 0xFF) / 255F;
        float g = ((COLOUR >> 8) & 0xFF) / 255F;
        float b = (COLOUR & 0xFF) / 255F;
        List<BlockPos> shown = new ArrayList<>();
        for (BlockPos spot : spots) {
            // Distance is from the player, not the camera. Squared, so 128 blocks compares against
            // 16384.
            if (minecraft.player.distanceToSqr(Vec3.atCenterOf(spot)) <= RANGE * RANGE) {
                shown.add(spot);
            }
        }

        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Moves world coordinates into camera space. The popPose below undoes this for later
        // submitters.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        event.getSubmitNodeCollector().submitCustomGeometry(poseStack, MinerVeinOutline.XRAY_LINES,
                (pose, lines) -> {
                    // The callback only gets a pose, so a fresh stack is seeded with it for
                    // lineBox.
                    PoseStack at = new PoseStack();
                    at.last().set(pose);
                    for (BlockPos spot : shown) {
                        // The spot's own block, grown slightly.
                        GhostDraw.lineBox(at, lines, new AABB(spot).inflate(GROW), r, g, b, alpha);
                    }
                });

        poseStack.popPose();
    }
}
