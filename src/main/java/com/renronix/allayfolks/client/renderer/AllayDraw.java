/*
 * Lets code written for a per-RenderType VertexConsumer source draw into a SubmitNodeCollector.
 * getBuffer hands out one Recorder per RenderType; each addVertex starts a new Vertex, and the
 * setters that follow fill in that vertex's attributes. flush turns each non-empty bucket into one
 * custom-geometry task that replays the recorded vertices, then empties the map. flush must
 * therefore follow the last buffered draw, as the chest renderer does after renderCap; the item,
 * block and moving-block helpers submit directly and need no flush.
 */
package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Records vertices written through {@link #getBuffer} per RenderType and replays each bucket as a
 * custom-geometry submission on {@link #flush}; item, block and moving-block draws go straight to
 * the collector.
 */
public final class AllayDraw {

    /**
     * One display context is shared by every block model lookup.
     */
    private static final BlockDisplayContext BLOCK_CONTEXT = BlockDisplayContext.create();

    private final SubmitNodeCollector tasks;
    /**
     * LinkedHashMap keeps the order in which types were first requested, so flush submits buckets
     * in that order.
     */
    private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>();

    public AllayDraw(SubmitNodeCollector tasks) {
        this.tasks = tasks;
    }

    /** The collector that draws are submitted to. */
    public SubmitNodeCollector tasks() {
        return this.tasks;
    }

    public VertexConsumer getBuffer(RenderType type) {
        // Repeated requests for the same RenderType return the same recorder, so their vertices
        // share one bucket.
        return this.recorders.computeIfAbsent(type, t -> new Recorder());
    }

    /** Replays each RenderType bucket as its own geometry task; call once after the last draw. */
    public void flush() {
        for (var entry : this.recorders.entrySet()) {
            var recorder = entry.getValue();
            if (recorder.vertices.isEmpty()) continue;
            // The task runs later, so it works on a copy of the list and is unaffected by the
            // clear below or by later recording.
            var vertices = List.copyOf(recorder.vertices);
            // The lambda ignores the pose it receives, so vertices are written with exactly the
            // coordinates that were recorded.
            this.tasks.submitCustomGeometry(new PoseStack(), entry.getKey(), (pose, consumer) -> {
                for (var vertex : vertices) vertex.replay(consumer);
            });
        }
        // Clearing means a second flush submits nothing, and later draws start new buckets.
        this.recorders.clear();
    }

    /** Submits an item stack through vanilla's item model resolution. */
    public void item(ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
            int light, @Nullable Entity owner, @Nullable Level level, int seed) {
        // An empty stack submits nothing.
        if (stack.isEmpty()) return;
        var state = new ItemStackRenderState();
        // A living owner resolves the model through updateForLiving; otherwise the level and seed
        // go to updateForTopItem.
        if (owner instanceof LivingEntity living) {
            Minecraft.getInstance().getItemModelResolver().updateForLiving(state, stack, context, living);
        } else {
            Minecraft.getInstance().getItemModelResolver()
                    .updateForTopItem(state, stack, context, level, null, seed);
        }
        state.submit(poseStack, this.tasks, light, OverlayTexture.NO_OVERLAY, 0);
    }

    /** Packed block and sky light at a world position. */
    public static int lightAt(Level level, BlockPos pos) {
        // Block brightness goes in as the first value and sky brightness as the second.
        return LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, pos),
                level.getBrightness(LightLayer.SKY, pos));
    }

    /** Submits a block state's model. */
    public void block(BlockState blockState, PoseStack poseStack, int light) {
        BlockModelRenderState state = new BlockModelRenderState();
        Minecraft.getInstance().getBlockModelResolver().update(state, blockState, BLOCK_CONTEXT);
        // Submits nothing when the resolver finds no model for the state.
        if (state.isEmpty()) return;
        state.submit(poseStack, this.tasks, light, OverlayTexture.NO_OVERLAY, 0);
    }

    /** Submits a block as a moving block, lit from the client level when there is one. */
    public void movingBlock(BlockState blockState, BlockPos pos,
            Level level, PoseStack poseStack) {
        var state = new MovingBlockRenderState();
        // The same position serves as both the random seed position and the block position.
        state.randomSeedPos = pos;
        state.blockPos = pos;
        state.blockState = blockState;
        // For a level that is not a ClientLevel, biome and lighting stay unset.
        if (level instanceof ClientLevel client) {
            state.biome = client.getBiome(pos);
            state.cardinalLighting = client.cardinalLighting();
            state.lightEngine = client.getLightEngine();
        }
        this.tasks.submitMovingBlock(poseStack, state, 0);
    }

    /**
     * Setters apply to the most recently added vertex; calling one before any addVertex throws
     * IllegalStateException.
     */
    private static final class Recorder implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();
        @Nullable
        Vertex current;

        private Vertex current() {
            if (this.current == null) throw new IllegalStateException("No vertex started");
            return this.current;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            Vertex vertex = new Vertex();
            vertex.x = x;
            vertex.y = y;
            vertex.z = z;
            this.vertices.add(vertex);
            this.current = vertex;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs the channels as ARGB, each masked to 8 bits; for example r=255, g=128, b=0,
            // a=255 gives 0xFFFF8000.
            return setColor((a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255);
        }

        @Override
        public VertexConsumer setColor(int color) {
            // Calling the same setter twice on one vertex keeps only the last value.
            Vertex vertex = current();
            vertex.color = color;
            vertex.hasColor = true;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            Vertex vertex = current();
            vertex.u = u;
            vertex.v = v;
            vertex.hasUv = true;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            Vertex vertex = current();
            vertex.u1 = u;
            vertex.v1 = v;
            vertex.hasUv1 = true;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            Vertex vertex = current();
            vertex.u2 = u;
            vertex.v2 = v;
            vertex.hasUv2 = true;
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            Vertex vertex = current();
            vertex.u3 = u;
            vertex.v3 = v;
            vertex.hasUv3 = true;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            Vertex vertex = current();
            vertex.nx = x;
            vertex.ny = y;
            vertex.nz = z;
            vertex.hasNormal = true;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            Vertex vertex = current();
            vertex.lineWidth = width;
            vertex.hasLineWidth = true;
            return this;
        }
    }

    /**
     * Each attribute has a flag so that replay writes only the attributes that were actually set.
     */
    private static final class Vertex {
        float x;
        float y;
        float z;
        int color;
        boolean hasColor;
        float u;
        float v;
        boolean hasUv;
        int u1;
        int v1;
        boolean hasUv1;
        int u2;
        int v2;
        boolean hasUv2;
        float u3;
        float v3;
        boolean hasUv3;
        float nx;
        float ny;
        float nz;
        boolean hasNormal;
        float lineWidth;
        boolean hasLineWidth;

        /**
         * Position comes first, then the set attributes in a fixed order; colour is replayed in
         * packed form whichever setColor overload recorded it.
         */
        void replay(VertexConsumer consumer) {
            consumer.addVertex(this.x, this.y, this.z);
            if (this.hasColor) consumer.setColor(this.color);
            if (this.hasUv) consumer.setUv(this.u, this.v);
            if (this.hasUv1) consumer.setUv1(this.u1, this.v1);
            if (this.hasUv2) consumer.setUv2(this.u2, this.v2);
            if (this.hasUv3) consumer.setUv3(this.u3, this.v3);
            if (this.hasNormal) consumer.setNormal(this.nx, this.ny, this.nz);
            if (this.hasLineWidth) consumer.setLineWidth(this.lineWidth);
        }
    }
}
