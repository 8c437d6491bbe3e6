/*
 * Draws a big dripleaf block as an umbrella in the allay's left arm while the allay shows its
 * umbrella and the arm is visible. The first arm cube's vertex bounds locate the hand at the arm's
 * bottom centre. From there the pose undoes the bone's rotation, turns the leaf away from the
 * body, lifts and scales it, and recentres the unit block before drawing it.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.GeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The umbrella is a big dripleaf block held in the left arm.
 */
public class UmbrellaLayer extends AllayLayer {

    private static final String ARM_BONE = "left_arm";
    private static final float SIZE = 1.8f;
    private static final float HANDLE_BELOW_HAND = -2f;
    private static final float STEM_X = 8f;
    private static final float STEM_Z = 12f;
    private static final BlockState LEAF = Blocks.BIG_DRIPLEAF.defaultBlockState();

    public UmbrellaLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return ARM_BONE.equals(boneName);
    }

    @Override
    public void renderForBone(PoseStack ps, AbstractModAllay animatable, GeoBone bone,
                              RenderType type, AllayDraw buffers, VertexConsumer consumer,
                              float partialTick, int light, int overlay) {
        if (!ARM_BONE.equals(bone.name()) || !animatable.showsUmbrella()
                || Bones.hidden(bone) || Bones.cubes(bone).isEmpty()) {
            return;
        }
        // Only the first cube is measured; its lowest Y marks the hand end of the arm.
        GeoCube arm = Bones.cubes(bone).getFirst();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (GeoQuad quad : arm.quads()) {
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                minX = Math.min(minX, vertex.posX());
                maxX = Math.max(maxX, vertex.posX());
                minY = Math.min(minY, vertex.posY());
                minZ = Math.min(minZ, vertex.posZ());
                maxZ = Math.max(maxZ, vertex.posZ());
            }
        }
        // mirror the leaf's turn for arms on either side of the body
        float outward = (minX + maxX) / 2f > 0 ? -1f : 1f;
        ps.pushPose();
        // The anchor sits one sixteenth of a block above the arm's lowest point, centred in X and
        // Z.
        ps.translate((minX + maxX) / 2f, minY + 1f / 16f, (minZ + maxZ) / 2f);
        // undo the arm's own rotation
        ps.rotate(Axis.XP, -Bones.rotX(bone));
        ps.rotate(Axis.YP, -Bones.rotY(bone));
        ps.rotate(Axis.ZP, -Bones.rotZ(bone));
        // Example: an arm centred at x = 0.3 gives outward = -1, so the leaf turns +90 degrees
        // around Y; an arm at x = -0.3, or exactly at 0, turns -90 degrees.
        ps.rotateDegrees(Axis.YP, -90f * outward);
        ps.translate(0f, 0.125f, 0f);
        // The lift above comes before scaling, so it stays 0.125 block. The next translate is in
        // scaled units: -0.5 moves the block 0.9 block in X to centre it, and -0.75 moves it 1.35
        // blocks in Z.
        ps.scale(SIZE, SIZE, SIZE);
        ps.translate(-0.5f, 0f, -0.75f);
        buffers.block(LEAF, ps, light);
        ps.popPose();
    }
}
