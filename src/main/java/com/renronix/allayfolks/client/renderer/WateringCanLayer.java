/*
 * Draws a small copper watering can built from vanilla ModelParts and spawns falling-water
 * particles from its spout. On the left arm bone the can hangs from the arm's bottom centre,
 * except when the main-hand item is a gardener tool, the can is not shown or the arm is hidden.
 * renderHeld draws it without a bone and eases the entity's canTilt toward pouring on each call.
 * renderHeld and pourFromSpout share the entity's canStreamTick, so particles spawn at most once
 * per game tick. Particle positions come from a spout point moved through the current pose plus
 * the camera position.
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
import com.renronix.allayfolks.entity.job.GardenerJob;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The watering can: drawn on the left arm, or held without a bone, with water
 * particles falling from the spout while pouring.
 */
public class WateringCanLayer extends AllayLayer {

    @Override
    protected boolean keepsRealSize() { return true; }

    /**
     * The can and its rim both sample this single texture.
     */
    private static final Identifier COPPER =
            Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/watering_can.png");
    private static final String ARM_BONE = "left_arm";

    /**
     * Baked once at class load and shared by the bone path and renderHeld.
     */
    private static final ModelPart CAN = createCan();
    private static final ModelPart TRIM = createTrim();

    /** Size of the held can. */
    private static final float HELD_SCALE = 1.6f;
    /** Tilt of the held can at full pour. */
    private static final float TILT_DEGREES = 55f;
    /** Forward offset of the held can. */
    private static final float HELD_FORWARD = 3.2f / 16f;
    /**
     * These give the held path's spout tip in model pixels and are divided by 16 when used;
     * pourFromSpout uses SPOUT_TIP instead.
     */
    private static final float SPOUT_TIP_Y = 3.4f;
    private static final float SPOUT_TIP_Z = -10f;

    private static ModelPart createCan() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // handle: a grip with two uprights down to the body
        root.addOrReplaceChild("handle_grip", CubeListBuilder.create().texOffs(0, 12)
                .addBox(-0.5f, -0.5f, -1.5f, 1f, 1f, 3f), PartPose.ZERO);
        // The uprights drop from the grip's underside at y 0.5 to the body's top at y 2, one at
        // each end of the grip.
        root.addOrReplaceChild("handle_front", CubeListBuilder.create().texOffs(0, 12)
                .addBox(-0.5f, 0.5f, -1.5f, 1f, 1.5f, 1f), PartPose.ZERO);
        root.addOrReplaceChild("handle_back", CubeListBuilder.create().texOffs(0, 12)
                .addBox(-0.5f, 0.5f, 0.5f, 1f, 1.5f, 1f), PartPose.ZERO);
        // Vanilla cube UVs take 2*(width+depth) columns and depth+height rows. The 1x1x3 grip uses
        // u 0..8, so the spout starts at u 8, and this 3x3x4 body uses 14 columns and rows 0..7,
        // so the rim starts at row 7.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-1.5f, 2f, -2f, 3f, 3f, 4f), PartPose.ZERO);
        // the rose sits on the spout's tip
        PartDefinition spout = root.addOrReplaceChild("spout", CubeListBuilder.create()
                .texOffs(8, 12).addBox(-0.5f, -0.5f, -3f, 1f, 1f, 3f),
                PartPose.offsetAndRotation(0f, 4f, -2f, -0.6f, 0f, 0f));
        // As a child, the rose inherits the spout's pivot and -0.6 radian pitch; its -3 Z offset
        // puts it at the spout box's far end.
        spout.addOrReplaceChild("rose", CubeListBuilder.create().texOffs(8, 12)
                .addBox(-1f, -1f, -1f, 2f, 2f, 1f), PartPose.offset(0f, 0f, -3f));
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    private static ModelPart createTrim() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The rim is 0.25 pixel wider than the body on each side and spans y 1.75 to 2.5, wrapping
        // the body's top edge at y 2.
        root.addOrReplaceChild("rim", CubeListBuilder.create().texOffs(0, 7)
                .addBox(-1.75f, 1.75f, -2.25f, 3.5f, 0.75f, 4.5f), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    public WateringCanLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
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
        // Nothing is drawn for other bones, when GardenerJob.isGardenerTool accepts the main-hand
        // item, when the can is not shown, or when the arm is hidden or has no cubes.
        if (!ARM_BONE.equals(bone.name()) || GardenerJob.isGardenerTool(animatable.getMainHandItem())
                || !animatable.showsWateringCan() || Bones.hidden(bone)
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
        // After the 180-degree turn about Z from scale(-1, -1, 1), the grip near model y 0 sits at
        // this anchor and the body, at model y 2 to 5, hangs below it.
        ps.translate((minX + maxX) / 2f, minY, (minZ + maxZ) / 2f);
        ps.scale(-1f, -1f, 1f);
        CAN.render(ps, buffers.getBuffer(RenderTypes.entityCutout(COPPER)), light, OverlayTexture.NO_OVERLAY);
        TRIM.render(ps, buffers.getBuffer(RenderTypes.entityCutout(COPPER)), light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    /** Spout tip position, in model pixels. */
    private static final float[] SPOUT_TIP = {-4.02513f, 9.7639f, -6.6051f};

    /** Spawns falling water at the spout tip while watering, at most once per tick. */
    static void pourFromSpout(PoseStack ps, AbstractModAllay animatable) {
        // Skips unless the allay is watering, no particle has spawned this tick and a client level
        // exists; storing tickCount then blocks any later call in the same tick, whether from here
        // or from renderHeld.
        if (!animatable.isWatering() || animatable.tickCount == animatable.canStreamTick
                || Minecraft.getInstance().level == null) {
            return;
        }
        animatable.canStreamTick = animatable.tickCount;
        // mirror X and turn pixels into blocks, then move into the current pose
        Vector3f at = new Vector3f(
                -SPOUT_TIP[0] / 16f, SPOUT_TIP[1] / 16f, SPOUT_TIP[2] / 16f)
                .mulPosition(ps.last().pose());
        // The pose yields a camera-relative position, so adding the camera position gives world
        // coordinates for addParticle.
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Two particles are released at the same point with zero initial velocity.
        for (int i = 0; i < 2; i++) {
            Minecraft.getInstance().level.addParticle(ParticleTypes.FALLING_WATER,
                    cam.x + at.x(), cam.y + at.y(), cam.z + at.z(), 0, 0, 0);
        }
    }

    /**
     * Renders the can held without a bone, easing its tilt toward pouring and
     * spawning water at the spout once it is tipped.
     */
    public static void renderHeld(PoseStack ps, AllayDraw buffers, int light, AbstractModAllay animatable) {
        // Moves canTilt toward 1 while pouring and toward 0 otherwise, by at most 0.08 per call.
        // From 0 it reads 0.08, 0.16 and so on up to 0.96 after twelve calls, then reaches 1 on
        // the thirteenth, when only 0.04 remains.
        animatable.canTilt += Math.signum((animatable.isPouring() ? 1f : 0f) - animatable.canTilt)
                * Math.min(0.08f, Math.abs((animatable.isPouring() ? 1f : 0f) - animatable.canTilt));
        ps.pushPose();
        ps.translate(0f, 0f, -HELD_FORWARD);
        // The forward offset comes before the tilt, so the can pivots about that forward point; at
        // full tilt it pitches -55 degrees around X.
        ps.rotateDegrees(Axis.XP, -TILT_DEGREES * animatable.canTilt);
        // This is again a 180-degree turn about Z, now at uniform size 1.6. The next translate is
        // in these scaled units: -2.5/16 in model y lifts the can 0.25 block and 1/16 moves it 0.1
        // block along the tilted Z.
        ps.scale(-HELD_SCALE, -HELD_SCALE, HELD_SCALE);
        ps.translate(0f, -2.5f / 16f, 1f / 16f);
        CAN.render(ps, buffers.getBuffer(RenderTypes.entityCutout(COPPER)), light, OverlayTexture.NO_OVERLAY);
        TRIM.render(ps, buffers.getBuffer(RenderTypes.entityCutout(COPPER)), light, OverlayTexture.NO_OVERLAY);
        // water falls from the spout tip once the can is nearly fully tipped
        if (animatable.isWatering() && animatable.canTilt > 0.9f
                && animatable.tickCount != animatable.canStreamTick
                && Minecraft.getInstance().level != null) {
            // Rising from rest, canTilt first passes 0.9 on the twelfth step (0.96); the shared
            // canStreamTick limits this path and pourFromSpout to one spawn per tick.
            animatable.canStreamTick = animatable.tickCount;
            // The point is transformed before popPose, so it follows the held can's current
            // offset, tilt and scale.
            Vector3f at = new Vector3f(0f, SPOUT_TIP_Y / 16f, SPOUT_TIP_Z / 16f).mulPosition(ps.last().pose());
            Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
            for (int i = 0; i < 2; i++) {
                Minecraft.getInstance().level.addParticle(ParticleTypes.FALLING_WATER,
                        cam.x + at.x(), cam.y + at.y(), cam.z + at.z(), 0, 0, 0);
            }
        }
        ps.popPose();
    }

}
