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
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A hanging soul lantern under the left arm of an Allay wearing the death robe, swaying
 * over time.
 */
public class SoulLanternLayer extends AllayLayer {

    private static final String ARM_BONE = "left_arm";

    private static final BlockState LANTERN = Blocks.SOUL_LANTERN.defaultBlockState()
            .setValue(LanternBlock.HANGING, true);

    // scale of the lantern block
    private static final float SIZE = 0.60F;

    /** The lantern hangs below the sleeve rather than standing on its cuff. */
    private static final float HANG = 0.14F;
    private static final float SWAY = 9F;

    public SoulLanternLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String name) { return ARM_BONE.equals(name); }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType,
                              AllayDraw bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {

        // The empty check must come first, since getFirst throws on an empty list.
        if (!ARM_BONE.equals(bone.name())
                || !allay.wearsDeathRobe() || Bones.hidden(bone) || Bones.cubes(bone).isEmpty()) return;

        // Only the first cube is measured.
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

        // Adding partialTick keeps the sway smooth between ticks.
        float tick = allay.tickCount + partialTick;

        poseStack.pushPose();
        // a hanging one's pivot, on the sleeve's underside
        poseStack.translate((minX + maxX) / 2F, minY, (minZ + maxZ) / 2F);
        // the swing is about the anchor above the lantern, not the block's centre
        poseStack.rotateDegrees(Axis.XP, Mth.sin(tick * 0.11F) * SWAY);
        poseStack.rotateDegrees(Axis.ZP, Mth.sin(tick * 0.07F + 1.3F) * SWAY * 0.6F);
        // hanging below the sleeve's end
        poseStack.translate(0F, -HANG, 0F);
        poseStack.scale(SIZE, SIZE, SIZE);
        // The block model spans 0 to 1, so moving back half a block in scaled units puts its
        // centre HANG below the pivot.
        poseStack.translate(-0.5F, -0.5F, -0.5F);

        bufferSource.block(LANTERN, poseStack, packedLight);
        poseStack.popPose();
    }
}
