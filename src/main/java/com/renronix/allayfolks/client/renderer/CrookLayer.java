package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * The shepherd's crook: a staff with a hooked top, held upright in the left fist while herding
 * (the shears stay in the right hand). Same carry rules as the watering can.
 */
public class CrookLayer extends AllayLayer {

    @Override
    protected boolean keepsRealSize() { return true; }

    private static final Identifier WOOD = Identifier.withDefaultNamespace("textures/block/stripped_spruce_log.png");
    private static final String ARM_BONE = "left_arm";

    /** Baked once at class load. */
    private static final ModelPart CROOK = createCrook();

    private static ModelPart createCrook() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The staff runs from below the fist up past the head; the fist sits 4 pixels from its foot.
        root.addOrReplaceChild("staff", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-0.5f, -14f, -0.5f, 1f, 18f, 1f), PartPose.ZERO);
        // The hook: a short bar forward from the top, then a drop at its end.
        root.addOrReplaceChild("hook_top", CubeListBuilder.create().texOffs(4, 0)
                .addBox(-0.5f, -15f, -3.5f, 1f, 1f, 4f), PartPose.ZERO);
        root.addOrReplaceChild("hook_drop", CubeListBuilder.create().texOffs(4, 5)
                .addBox(-0.5f, -14f, -3.5f, 1f, 2f, 1f), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    public CrookLayer(ModAllayRenderer renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return ARM_BONE.equals(boneName);
    }

    @Override
    public void renderForBone(PoseStack ps, AbstractModAllay allay, GeoBone bone, RenderType type, AllayDraw buffers,
            VertexConsumer consumer, float partialTick, int light, int overlay) {
        // A hidden arm or a bone with no cubes has nothing to measure.
        if (!ARM_BONE.equals(bone.name()) || !allay.showsCrook() || Bones.hidden(bone)
                || Bones.cubes(bone).isEmpty()) {
            return;
        }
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
        ps.pushPose();
        // Held at the arm's lowest point at its X/Z centre, then flipped like the other ModelPart
        // layers.
        ps.translate((minX + maxX) / 2f, minY, (minZ + maxZ) / 2f);
        ps.scale(-1f, -1f, 1f);
        CROOK.render(ps, buffers.getBuffer(RenderTypes.entityCutout(WOOD)), light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }
}
