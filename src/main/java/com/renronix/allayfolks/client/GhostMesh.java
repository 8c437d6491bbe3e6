package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * A buffer that keeps what it is handed instead of forwarding it.
 *
 * Positions, colours, texture coordinates and normals are recorded, so they can be drawn again
 * later at a faded alpha.
 */
public final class GhostMesh implements VertexConsumer {
    /// x y z u v nx ny nz
    float[] data = new float[1024];
    /// ARGB as handed in; the fade is applied at replay.
    int[] colours = new int[128];
    /**
     * Number of vertices recorded; each takes 8 floats in data and one int in colours.
     */
    int size;

    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Both arrays double together, so colours always holds data.length / 8 entries, starting
        // at 1024 / 8 = 128.
        if ((size + 1) * 8 > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
            colours = Arrays.copyOf(colours, colours.length * 2);
        }
        int at = size * 8;
        data[at] = x;
        data[at + 1] = y;
        data[at + 2] = z;
        size++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        // Packs into one ARGB int, the form replay takes apart again.
        return setColor((a & 0xff) << 24 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff));
    }

    @Override
    public VertexConsumer setColor(int color) {
        // Every setter writes to the vertex added last; calling one before addVertex indexes -1
        // and throws.
        colours[size - 1] = color;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        data[(size - 1) * 8 + 3] = u;
        data[(size - 1) * 8 + 4] = v;
        return this;
    }

    /**
     * Overlay, light and line width are dropped; replay sets its own no-overlay and full-bright
     * values.
     */
    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv3(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int at = (size - 1) * 8;
        data[at + 5] = x;
        data[at + 6] = y;
        data[at + 7] = z;
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }

    /** Everything kept, drawn again into a live buffer at {@code fade} of its alpha. */
    public void replay(VertexConsumer out, PoseStack.Pose pose, float fade) {
        for (int i = 0; i < size; i++) {
            int at = i * 8;
            int colour = colours[i];
            // Only alpha is scaled, e.g. 200 at fade 0.5 gives 100; the RGB bits are kept.
            int alpha = Math.round(((colour >>> 24) & 0xff) * fade);
            out.addVertex(pose, data[at], data[at + 1], data[at + 2])
                    .setColor(alpha << 24 | (colour & 0xffffff))
                    .setUv(data[at + 3], data[at + 4])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, data[at + 5], data[at + 6], data[at + 7]);
        }
    }
}
