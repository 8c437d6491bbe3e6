/*
 * Shows a small boat item hanging below an allay's `left_arm` bone when `showsFisherBoat()` is
 * true. `renderForBone` finds the bounds of the arm bone's first cube and moves to a point centred
 * under it, `HANG` below its lowest vertex. There it turns 90° about Y, scales by `SIZE` and
 * submits the item. The boat type comes from the string `ModAllayRenderer.boatWood` returns,
 * mapped to an item by `boatItem`.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.GeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Draws a small boat item just below the allay's {@code left_arm} bone when it shows the
 * fisher boat, turned 90 degrees about Y. The boat's wood follows
 * {@link ModAllayRenderer#boatWood}.
 */
public class FisherBoatLayer extends AllayLayer {

    /**
     * Must match the arm bone's name in the allay's GeckoLib model.
     */
    private static final String ARM_BONE = "left_arm";
    /** Scale of the boat item. */
    private static final float SIZE = 0.4f;
    /** How far below the arm's lowest point the boat is drawn. */
    private static final float HANG = 0.12f;

    public FisherBoatLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return ARM_BONE.equals(boneName);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay animatable, GeoBone bone,
            RenderType renderType, AllayDraw bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        if (!ARM_BONE.equals(bone.name()) || !animatable.showsFisherBoat()) {
            return;
        }
        // A hidden arm gets no boat, and a bone without cubes has no shape to hang the boat from.
        if (Bones.hidden(bone) || Bones.cubes(bone).isEmpty()) {
            return;
        }

        // Only the first cube of the bone sets the boat's position; any other cubes on it are
        // ignored.
        GeoCube arm = Bones.cubes(bone).getFirst();
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        // Null quad slots are skipped, so only real vertices set the bounds.
        for (var quad : arm.quads()) {
            if (quad == null) {
                continue;
            }
            for (var vertex : quad.vertices()) {
                minX = Math.min(minX, vertex.posX());
                maxX = Math.max(maxX, vertex.posX());
                minY = Math.min(minY, vertex.posY());
                minZ = Math.min(minZ, vertex.posZ());
                maxZ = Math.max(maxZ, vertex.posZ());
            }
        }
        poseStack.pushPose();
        // Centred on the arm in x/z and dropped below it. For example, x and z from -0.1 to 0.1
        // with lowest y 0.2 gives a translate of (0, 0.08, 0).
        poseStack.translate((minX + maxX) / 2f, minY - HANG, (minZ + maxZ) / 2f);
        poseStack.rotateDegrees(Axis.YP, 90f);
        // The scale comes after the move, so `HANG` is measured in the arm's units, not in
        // boat-sized units.
        poseStack.scale(SIZE, SIZE, SIZE);
        // A fresh stack is made on each draw. The `FIXED` display context draws the item as a
        // placed object rather than as if it were held.
        bufferSource.item(new ItemStack(boatItem(ModAllayRenderer.boatWood(animatable))),
                ItemDisplayContext.FIXED, poseStack,
                packedLight, animatable, animatable.level(), animatable.getId());
        poseStack.popPose();
    }

    /**
     * Bamboo maps to the raft item. Any name not listed, including "oak", falls back to the oak
     * boat.
     */
    private static Item boatItem(String wood) {
        return switch (wood) {
            case "spruce" -> Items.SPRUCE_BOAT;
            case "birch" -> Items.BIRCH_BOAT;
            case "jungle" -> Items.JUNGLE_BOAT;
            case "acacia" -> Items.ACACIA_BOAT;
            case "dark_oak" -> Items.DARK_OAK_BOAT;
            case "mangrove" -> Items.MANGROVE_BOAT;
            case "cherry" -> Items.CHERRY_BOAT;
            case "bamboo" -> Items.BAMBOO_RAFT;
            default -> Items.OAK_BOAT;
        };
    }
}
