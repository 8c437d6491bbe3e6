package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;

/**
 * How big a mob is as drawn.
 *
 * <p>Found by rendering it into this buffer and recording the vertices it emits, rather than by
 * reading its model.
 */
final class ModelBounds implements MultiBufferSource, VertexConsumer {
    /** The farthest horizontal distance of any vertex from the render origin. */
    float radius;
    /** The highest vertex above the render origin. */
    float top;

    // The mob is rendered at several tick counts so animated poses are covered.
    private static final int SAMPLE_STEP = 2;
    /**
     * Ticks 0, 2, …, 38 are sampled: twenty renders per measurement.
     */
    private static final int SAMPLE_TICKS = 40;

    /**
     * This flag is set by any vertex. radius and top start at 0, so the result always includes the
     * origin and is never negative.
     */
    private boolean any;

    static ModelBounds of(LivingEntity mob, float partialTick) {
        ModelBounds bounds = new ModelBounds();
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        int tickCount = mob.tickCount;
        try {
            // Shadows are off, so no shadow geometry is counted in the bounds.
            dispatcher.setRenderShadow(false);
            for (int tick = 0; tick < SAMPLE_TICKS; tick += SAMPLE_STEP) {
                // Advancing tickCount is what moves age-based animations between samples.
                mob.tickCount = tickCount + tick;
                // The mob is drawn at the origin with a fresh identity pose, so vertex positions
                // are relative to the render origin.
                dispatcher.render(mob, 0.0, 0.0, 0.0, 0.0F, partialTick, new PoseStack(), bounds,
                        LightTexture.FULL_BRIGHT);
            }
        } catch (RuntimeException e) {
            // Whatever this entity is, it cannot be drawn. There is nothing useful to measure.
            return null;
        } finally {
            // Shadows are turned back on and tickCount is restored even when rendering throws.
            dispatcher.setRenderShadow(true);
            mob.tickCount = tickCount;
        }
        // The result is null when nothing was drawn.
        return bounds.any ? bounds : null;
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        // Every render type feeds the same recorder, so all layers are measured.
        return this;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        any = true;
        // This is horizontal distance only; height is tracked separately in top.
        radius = Math.max(radius, (float) Math.sqrt(x * x + z * z));
        top = Math.max(top, y);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
