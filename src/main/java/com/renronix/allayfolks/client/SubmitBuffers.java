/*
 * Collects vertices written through the VertexConsumer interface, one recorder per render type,
 * and hands each finished batch to a SubmitNodeCollector as custom geometry. Callers ask getBuffer
 * for a type, write vertices into it, then end that one batch or all of them. Each submitted
 * callback later replays its recorded vertices, with only the attributes that were set, into the
 * consumer it is given.
 */
package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Records buffer-path vertices per render type and submits them to the
 * frame's {@code SubmitNodeCollector} as custom geometry. The recorded
 * vertices are replayed when the submitted task runs.
 */
public final class SubmitBuffers {
    private final SubmitNodeCollector tasks;
    /**
     * The map keeps insertion order, so endBatch() submits batches in the order their types were
     * first requested.
     */
    private final Map<RenderType, Recorder> open = new LinkedHashMap<>();

    public SubmitBuffers(SubmitNodeCollector tasks) {
        this.tasks = tasks;
    }

    public SubmitNodeCollector tasks() {
        return tasks;
    }

    /** Returns the recorder for the type, kept until its batch ends. */
    public VertexConsumer getBuffer(RenderType type) {
        // Asking again for the same type before its batch ends returns the same recorder, so the
        // new vertices are appended.
        return open.computeIfAbsent(type, t -> new Recorder());
    }

    /** Submits and closes one batch. */
    public void endBatch(RenderType type) {
        // The recorder is removed before it is submitted, so a later getBuffer for this type
        // starts a fresh batch. A type with no open batch does nothing.
        Recorder recorder = open.remove(type);
        if (recorder != null) submit(type, recorder);
    }

    /** Submits every open batch, in recording order. */
    public void endBatch() {
        for (var entry : open.entrySet()) submit(entry.getKey(), entry.getValue());
        // The map is cleared after the loop instead of entries being removed during it, so it is
        // never changed while it is being iterated.
        open.clear();
    }

    /** Submits one batch; empty recorders submit nothing. */
    private void submit(RenderType type, Recorder recorder) {
        if (recorder.vertices.isEmpty()) return;
        // The lambda holds this list itself. By now the recorder is out of the map, so this class
        // never appends to it again.
        List<Vertex> vertices = recorder.vertices;
        // The pose handed to the callback is not used, and the vertices are replayed exactly as
        // they were recorded.
        tasks.submitCustomGeometry(new PoseStack(), type, (pose, out) -> {
            for (Vertex v : vertices) v.replay(out);
        });
    }

    /**
     * Every attribute has its own flag, so an attribute the caller never set is left out on replay
     * rather than written as zero.
     */
    private static final class Vertex {
        float x, y, z;
        int colour; boolean hasColour;
        float u, v; boolean hasUv;
        int u1, v1; boolean hasUv1;
        int u2, v2; boolean hasUv2;
        float u3, v3; boolean hasUv3;
        float nx, ny, nz; boolean hasNormal;
        float lineWidth; boolean hasLineWidth;

        void replay(VertexConsumer out) {
            out.addVertex(x, y, z);
            if (hasColour) out.setColor(colour);
            if (hasUv) out.setUv(u, v);
            if (hasUv1) out.setUv1(u1, v1);
            if (hasUv2) out.setUv2(u2, v2);
            if (hasUv3) out.setUv3(u3, v3);
            if (hasNormal) out.setNormal(nx, ny, nz);
            if (hasLineWidth) out.setLineWidth(lineWidth);
        }
    }

    private static final class Recorder implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();
        /**
         * Setters write to the vertex added most recently, and this stays null until the first
         * addVertex, so calling a setter before that throws NullPointerException.
         */
        private Vertex last;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            last = new Vertex();
            last.x = x; last.y = y; last.z = z;
            vertices.add(last);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // The channels are packed as ARGB, with each one masked to 8 bits. For example r=255,
            // g=128, b=0, a=255 gives 0xFFFF8000.
            return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
        }

        @Override
        public VertexConsumer setColor(int color) {
            // A second colour on the same vertex overwrites the first, and the same holds for
            // every other setter.
            last.colour = color; last.hasColour = true;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            last.u = u; last.v = v; last.hasUv = true;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            last.u1 = u; last.v1 = v; last.hasUv1 = true;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            last.u2 = u; last.v2 = v; last.hasUv2 = true;
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            last.u3 = u; last.v3 = v; last.hasUv3 = true;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            last.nx = x; last.ny = y; last.nz = z; last.hasNormal = true;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            last.lineWidth = width; last.hasLineWidth = true;
            return this;
        }
    }
}
