package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.GeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayOutfit;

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
 * A long nightcap leaning over to one side. The cone takes the sleepwear colour; the cuff and
 * pompom are always white wool.
 */
public class NightcapLayer extends AllayLayer {
    private static final Identifier WHITE_WOOL = Identifier.withDefaultNamespace("textures/block/white_wool.png");
    private static final String HEAD_BONE = "h_head";

    /**
     * Scales for a cap in the chest: the height goes to 0.35 and x to 0.6, while z is left
     * unchanged.
     */
    private static final float IN_CHEST_HEIGHT = 0.35F;
    private static final float IN_CHEST_DROOP = 0.6F;

    private static final ModelPart CONE = createCone();
    private static final ModelPart TRIM = createTrim();

    public NightcapLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    /** The coloured cone of the cap, bowing over to one side. */
    private static ModelPart createCone() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Each row is smaller than the one under it, so the cap tapers up to the tip. It all
        // leans one way, the way a long woolly cap does.
        root.addOrReplaceChild("cone1", CubeListBuilder.create().addBox(-3.5F, -4.0F, -3.5F, 7.0F, 2.0F, 7.0F), PartPose.ZERO);
        // The row centres on x step through 0, 0.5 and 3, then 5 for the tip. That drift is what
        // bends the cap sideways.
        root.addOrReplaceChild("cone2", CubeListBuilder.create().addBox(-2.0F, -6.0F, -2.5F, 5.0F, 2.0F, 5.0F), PartPose.ZERO);
        root.addOrReplaceChild("cone3", CubeListBuilder.create().addBox(1.5F, -7.0F, -1.5F, 3.0F, 2.0F, 3.0F), PartPose.ZERO);
        root.addOrReplaceChild("tip", CubeListBuilder.create().addBox(4.0F, -6.5F, -1.0F, 2.0F, 2.0F, 2.0F), PartPose.ZERO);

        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    /** The turned-up cuff and pompom, always white wool whatever colour the cone wears. */
    private static ModelPart createTrim() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // At 9 wide, the cuff overhangs an 8-wide head by 0.5 on each side. Its y of 1.0 drops it
        // one unit below the head's top so it wraps the rim.
        root.addOrReplaceChild("cuff", CubeListBuilder.create().addBox(-4.5F, -2.0F, -4.5F, 9.0F, 3.0F, 9.0F), PartPose.ZERO);
        // The pompom is centred at x 7, so it hangs past the tip, which is centred at x 5.
        root.addOrReplaceChild("pompom", CubeListBuilder.create().addBox(5.5F, -5.5F, -1.5F, 3.0F, 3.0F, 3.0F), PartPose.ZERO);

        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    @Override
    protected boolean wantsBone(String name) {
        return HEAD_BONE.equals(name);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType, AllayDraw bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // At least one cube is required, because headCube falls back to the first one.
        if (!HEAD_BONE.equals(bone.name()) || allay.headLook() != AllayOutfit.Head.NIGHTCAP || Bones.cubes(bone).isEmpty()) return;

        // Bounds of the head cube; the cap sits centred on its top.
        GeoCube head = headCube(bone);
        // Only the top of the head matters, so no minimum y is tracked.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (GeoQuad quad : head.quads()) {
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                minX = Math.min(minX, vertex.posX());
                maxX = Math.max(maxX, vertex.posX());
                maxY = Math.max(maxY, vertex.posY());
                minZ = Math.min(minZ, vertex.posZ());
                maxZ = Math.max(maxZ, vertex.posZ());
            }
        }

        poseStack.pushPose();
        // Puts the origin at the centre of the head's top face.
        poseStack.translate((minX + maxX) / 2.0F, maxY, (minZ + maxZ) / 2.0F);
        // Flip into the model's upside-down orientation.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        // In the chest the hat is flattened and squashed down.
        if (allay.asleepInChest) poseStack.scale(IN_CHEST_DROOP, IN_CHEST_HEIGHT, 1.0F);

        CONE.render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutout(SleepwearColors.nightcap(allay))), packedLight, OverlayTexture.NO_OVERLAY);
        TRIM.render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutout(WHITE_WOOL)), packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * The head cube on {@code bone}: the first cube measuring eight on every side, or the bone's
     * first cube if there is none.
     */
    static GeoCube headCube(GeoBone bone) {
        for (GeoCube cube : Bones.cubes(bone)) {
            if (Math.round(cube.size().x()) == 8 && Math.round(cube.size().y()) == 8 && Math.round(cube.size().z()) == 8) return cube;
        }
        return Bones.cubes(bone).getFirst();
    }
}
