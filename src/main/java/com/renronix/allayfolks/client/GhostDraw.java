package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.renronix.allayfolks.AllayFolks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Vector3fc;

/**
 * The rendering the phased view needs and cannot borrow from the game.
 *
 * Only what has no vanilla equivalent lives here: three pipelines and a shader define. How the
 * block renders is the game's answer — {@link GhostDraw#quads} takes the model vanilla itself
 * renders from.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class GhostDraw {
    private GhostDraw() {}

    /// Shared base of the pipelines here: the entity snippet with an alpha cutoff of 0.1.
    private static RenderPipeline.Builder base(String name) {
        // The three pipelines differ only in colour target and depth state.
        return RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
                .withLocation(AllayFolks.id("pipeline/" + name))
                .withShaderDefine("ALPHA_CUTOUT", 0.1f)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER1);
    }

    /**
     * An entity pipeline with the colour write turned off: the body enters the depth buffer and
     * nothing else.
     *
     * An empty colour target, not a null one: it keeps its place without storing anything.
     */
    private static final RenderPipeline DEPTH_PIPELINE = base("ghost_depth")
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .build();

    /// Blended fill drawn only where the mask left its depth: the visible part of the body.
    private static final RenderPipeline COLOUR_PIPELINE = base("ghost_colour")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
            .build();

    /**
     * Blended fill with the default depth test and no depth write.
     */
    private static final RenderPipeline FAR_PIPELINE = base("ghost_far")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(DepthStencilState.DEFAULT.depthTest(), false))
            .build();

    /// A render type on the block atlas with lightmap and overlay, optionally sorted on upload.
    private static RenderType type(String name, RenderPipeline pipeline, boolean sort) {
        RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline)
                .withTexture("Sampler0", TextureAtlas.LOCATION_BLOCKS)
                .useLightmap()
                .useOverlay();
        // FAR writes no depth, so blended quads come out right only if they are drawn in order.
        if (sort) setup.sortOnUpload();
        // The name takes the "allayfolks_" prefix.
        return RenderType.create("allayfolks_" + name, setup.createRenderSetup());
    }

    /** Depth-only pass of the body. */
    public static final RenderType DEPTH = type("ghost_depth", DEPTH_PIPELINE, false);

    /** Blended fill where the depth pass left the nearest surface. */
    public static final RenderType COLOUR = type("ghost_quads", COLOUR_PIPELINE, false);

    /// Width of the lines drawn by {@link #line}.
    public static final float LINE_WIDTH = 2.0f;

    /** Sorted blended fill without depth writes. */
    public static final RenderType FAR = type("ghost_far", FAR_PIPELINE, true);

    @SubscribeEvent
    static void registerPipelines(RegisterRenderPipelinesEvent event) {
        // Each pipeline behind the render types above is registered here.
        event.registerPipeline(DEPTH_PIPELINE);
        event.registerPipeline(COLOUR_PIPELINE);
        event.registerPipeline(FAR_PIPELINE);
    }

    /**
     * The quads a block state's model has on one side, collected from the model's parts.
     *
     * Seeded with 42, so random model variants stay the same from frame to frame.
     */
    public static List<BakedQuad> quads(BlockState state, Direction side, RandomSource random) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        // Reseeding on every call overwrites the caller's random state, and the same variant comes
        // out every frame.
        random.setSeed(42);
        // collectParts appends the chosen parts to the list.
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state).collectParts(random, parts);
        List<BakedQuad> out = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            out.addAll(part.getQuads(side));
        }
        return out;
    }

    /** Brightness a quad takes for the direction it is lit from; 1 without a level. */
    public static float shade(BakedQuad quad) {
        // A quad's shade-direction override is used in place of its own direction.
        Direction side = quad.materialInfo().shadeDirectionOverride() != null
                ? quad.materialInfo().shadeDirectionOverride() : quad.direction();
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is no lighting to read, so the quad keeps full brightness.
        return level != null ? level.cardinalLighting().byFace(side) : 1.0f;
    }

    /**
     * One quad into a buffer: clamped colour, texture coordinates, full-bright light and the
     * face normal.
     */
    public static void quad(VertexConsumer out, PoseStack.Pose pose, BakedQuad quad,
                            float r, float g, float b, float a) {
        // Each channel is clamped to 0..1 before packing.
        int colour = ARGB.colorFromFloat(Mth.clamp(a, 0.0f, 1.0f),
                Mth.clamp(r, 0.0f, 1.0f), Mth.clamp(g, 0.0f, 1.0f), Mth.clamp(b, 0.0f, 1.0f));
        // All four corners share the face normal.
        Vector3fc normal = quad.direction().getUnitVec3f();
        for (int i = 0; i < 4; i++) {
            Vector3fc at = quad.position(i);
            long uv = quad.packedUV(i);
            // Texture coordinates come packed in one long per corner and are split here.
            out.addVertex(pose, at.x(), at.y(), at.z())
                    .setColor(colour)
                    .setUv(UVPair.unpackU(uv), UVPair.unpackV(uv))
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, normal.x(), normal.y(), normal.z());
        }
    }

    /** Whether both quads have the same four corners, within 1e-4. */
    public static boolean samePlace(BakedQuad one, BakedQuad two) {
        // Corners are compared in order; the same corners in a different order count as different.
        for (int i = 0; i < 4; i++) {
            Vector3fc a = one.position(i);
            Vector3fc b = two.position(i);
            if (Math.abs(a.x() - b.x()) > 1.0e-4f
                    || Math.abs(a.y() - b.y()) > 1.0e-4f
                    || Math.abs(a.z() - b.z()) > 1.0e-4f) {
                return false;
            }
        }
        return true;
    }

    /**
     * A box's twelve edges onto the line buffer.
     */
    public static void lineBox(PoseStack pose, VertexConsumer lines, AABB box, float r, float g, float b, float a) {
        int argb = ARGB.colorFromFloat(Mth.clamp(a, 0.0f, 1.0f), r, g, b);
        PoseStack.Pose last = pose.last();

        float[] xs = {(float) box.minX, (float) box.maxX};
        float[] ys = {(float) box.minY, (float) box.maxY};
        float[] zs = {(float) box.minZ, (float) box.maxZ};

        // i and j run over both ends of the other two axes, 4 edges per axis, 12 in all.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                line(last, lines, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j], argb);
                line(last, lines, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j], argb);
                line(last, lines, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1], argb);
            }
        }
    }

    /// One segment, with its normalised direction as the normal of both ends.
    public static void line(PoseStack.Pose pose, VertexConsumer lines, float x0, float y0, float z0,
                            float x1, float y1, float z1, int argb) {
        float nx = x1 - x0;
        float ny = y1 - y0;
        float nz = z1 - z0;
        // A zero-length segment divides by 1e-6 instead of zero and ends with a zero normal.
        float length = Math.max(1.0e-6f, Mth.sqrt(nx * nx + ny * ny + nz * nz));
        nx /= length;
        ny /= length;
        nz /= length;
        // Both ends carry the same normal and LINE_WIDTH.
        lines.addVertex(pose, x0, y0, z0).setColor(argb).setNormal(pose, nx, ny, nz).setLineWidth(LINE_WIDTH);
        lines.addVertex(pose, x1, y1, z1).setColor(argb).setNormal(pose, nx, ny, nz).setLineWidth(LINE_WIDTH);
    }
}
