// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Gives a vertex buffer for each render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /**
     * Keeps one buffer per render type; each buffer counts the vertices written to it until the
     * batch is ended (nothing is drawn).
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Counter> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return this.buffers.computeIfAbsent(renderType, type -> new Counter());
        }

        public void endBatch() {
            this.buffers.clear();
        }

        public void endBatch(RenderType renderType) {
            this.buffers.remove(renderType);
        }

        private static final class Counter implements VertexConsumer {
            private int vertices;

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                this.vertices++;
                return this;
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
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
    }
}
