/*
 * Clips quad geometry to the jar's interior box. getBuffer returns a Quads wrapper for quad-mode
 * render types. Each wrapper records every vertex's attributes along with its position mapped into
 * jar space through the inverse jar pose. Once four vertices are collected, the quad is clipped
 * plane by plane and re-emitted to the target as quads. The wrappers share the open list of those
 * with pending vertices and the active field, which marks the wrapper whose consumer is current.
 * getBuffer drains every open wrapper first, and finish must be called after the last buffer.
 */
package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Clips quad geometry to the inside of an Allay Jar. Quads are buffered four vertices at a time,
 * clipped against the jar's six planes in jar space and written on to the target buffer.
 *
 * <p>Buffers of any other mode are passed through unclipped.
 */
final class JarClip implements MultiBufferSource {
    /**
     * Interior box in jar space: x and z run from SIDE_MIN to SIDE_MAX, and y runs from FLOOR to
     * TOP. FLOOR is below zero, so a vertex at y 0 counts as inside.
     */
    private static final float SIDE_MIN = 0.25625F;
    private static final float SIDE_MAX = 0.74375F;
    private static final float FLOOR = -0.01F;
    private static final float TOP = 0.68125F;

    private final MultiBufferSource target;
    /**
     * Computed once from a JOML copy, so the caller's matrix is not inverted and the jar pose is
     * fixed for this source's lifetime.
     */
    private final Matrix4f toJar;
    /**
     * Wrappers that may hold buffered vertices. finish drains and clears it, and a wrapper rejoins
     * when it is given more vertices.
     */
    private final List<Quads> open = new ArrayList<>();
    /**
     * Wrapper whose out consumer matches the target's most recent buffer. It is null after a
     * non-quad buffer is handed out.
     */
    private Quads active;

    JarClip(MultiBufferSource target, Matrix4f jarPose) {
        this.target = target;
        this.toJar = new Matrix4f(jarPose).invert();
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        // Anything still buffered is written before a new buffer is handed out.
        finish();
        VertexConsumer out = target.getBuffer(renderType);
        // Any earlier wrapper must fetch its consumer again before writing.
        active = null;
        // Clipping groups vertices in fours, so other modes go straight to the target.
        if (renderType.mode() != VertexFormat.Mode.QUADS) {
            return out;
        }
        Quads quads = new Quads(out, renderType);
        open.add(quads);
        active = quads;
        return quads;
    }

    /** Draws whatever has been buffered. Call it when you are done handing out buffers. */
    void finish() {
        // flush commits a pending vertex and drops any incomplete face of fewer than four
        // vertices.
        for (Quads quads : open) {
            quads.flush();
        }
        open.clear();
    }

    private static final class Vertex {
        float x, y, z;
        /** Position in jar space, where the glass is an axis-aligned box. */
        final float[] jar = new float[3];
        int r = 255, g = 255, b = 255, a = 255;
        float u, v;
        // Defaults for callers that never set overlay or light: no overlay, full brightness.
        int overlayU = OverlayTexture.NO_OVERLAY & 0xFFFF, overlayV = (OverlayTexture.NO_OVERLAY >> 16) & 0xFFFF;
        int lightU = 240, lightV = 240;
        float nx, ny = 1.0F, nz;

        /**
         * Linear blend at t, where 0 gives this vertex and 1 gives other. Overlay is copied rather
         * than blended. Example: red 255 to 0 at t 0.5 gives 127.5, which rounds to 128.
         */
        Vertex towards(Vertex other, float t) {
            Vertex mid = new Vertex();
            mid.x = lerp(x, other.x, t);
            mid.y = lerp(y, other.y, t);
            mid.z = lerp(z, other.z, t);
            for (int i = 0; i < 3; i++) {
                mid.jar[i] = lerp(jar[i], other.jar[i], t);
            }
            mid.r = Math.round(lerp(r, other.r, t));
            mid.g = Math.round(lerp(g, other.g, t));
            mid.b = Math.round(lerp(b, other.b, t));
            mid.a = Math.round(lerp(a, other.a, t));
            mid.u = lerp(u, other.u, t);
            mid.v = lerp(v, other.v, t);
            mid.overlayU = overlayU;
            mid.overlayV = overlayV;
            mid.lightU = Math.round(lerp(lightU, other.lightU, t));
            mid.lightV = Math.round(lerp(lightV, other.lightV, t));
            mid.nx = lerp(nx, other.nx, t);
            mid.ny = lerp(ny, other.ny, t);
            mid.nz = lerp(nz, other.nz, t);
            return mid;
        }

        private static float lerp(float from, float to, float t) {
            return from + (to - from) * t;
        }
    }

    private final class Quads implements VertexConsumer {
        private final RenderType renderType;
        private VertexConsumer out;
        /**
         * Vertices of the quad being assembled. It is clipped, written and emptied on reaching
         * four.
         */
        private final List<Vertex> face = new ArrayList<>(4);
        /**
         * Receives the attribute setters and is committed to face only when the next addVertex or
         * a flush arrives.
         */
        private Vertex current;

        private Quads(VertexConsumer out, RenderType renderType) {
            this.out = out;
            this.renderType = renderType;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A wrapper dropped by finish re-registers here, so its later vertices are still
            // flushed.
            if (!open.contains(this)) {
                open.add(this);
            }
            endVertex();
            Vertex vertex = new Vertex();
            vertex.x = x;
            vertex.y = y;
            vertex.z = z;
            // A fresh destination vector leaves toJar unchanged.
            Vector3f jar = toJar.transformPosition(x, y, z, new Vector3f());
            vertex.jar[0] = jar.x;
            vertex.jar[1] = jar.y;
            vertex.jar[2] = jar.z;
            current = vertex;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Setters called before any addVertex have no vertex to modify and are ignored.
            if (current != null) {
                current.r = red;
                current.g = green;
                current.b = blue;
                current.a = alpha;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (current != null) {
                current.u = u;
                current.v = v;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            if (current != null) {
                current.overlayU = u;
                current.overlayV = v;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            if (current != null) {
                current.lightU = u;
                current.lightV = v;
            }
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            if (current != null) {
                current.nx = x;
                current.ny = y;
                current.nz = z;
            }
            return this;
        }

        private void endVertex() {
            if (current == null) {
                return;
            }
            face.add(current);
            current = null;
            if (face.size() == 4) {
                write(clip(face));
                face.clear();
            }
        }

        private void flush() {
            endVertex();
            face.clear();
        }

        private List<Vertex> clip(List<Vertex> corners) {
            List<Vertex> polygon = corners;
            // Axes are taken x, y, z, each against its min plane and then its max plane. Work
            // stops once fewer than three vertices remain, because such a polygon has no area, and
            // write then draws nothing.
            for (int axis = 0; axis < 3 && polygon.size() >= 3; axis++) {
                float min = axis == 1 ? FLOOR : SIDE_MIN;
                float max = axis == 1 ? TOP : SIDE_MAX;
                polygon = clipTo(polygon, axis, min, false);
                if (polygon.size() >= 3) {
                    polygon = clipTo(polygon, axis, max, true);
                }
            }
            return polygon;
        }

        /**
         * One clipping pass against a single plane. When below is true, vertices at or under wall
         * are kept; otherwise vertices at or above it are kept.
         */
        private List<Vertex> clipTo(List<Vertex> polygon, int axis, float wall, boolean below) {
            // A polygon entirely on the kept side of the plane is returned as is.
            boolean allInside = true;
            for (Vertex vertex : polygon) {
                allInside &= inside(vertex, axis, wall, below);
            }
            if (allInside) {
                return polygon;
            }

            List<Vertex> kept = new ArrayList<>(polygon.size() + 2);
            // For each edge, the start vertex is kept if inside, and a crossing point is added
            // wherever the edge changes side.
            for (int i = 0; i < polygon.size(); i++) {
                Vertex from = polygon.get(i);
                Vertex to = polygon.get((i + 1) % polygon.size());
                boolean fromIn = inside(from, axis, wall, below);
                boolean toIn = inside(to, axis, wall, below);
                if (fromIn) {
                    kept.add(from);
                }
                if (fromIn != toIn) {
                    // t is the fraction along the edge where the jar coordinate reaches wall.
                    // Example: from 0.2 to 0.3 against 0.25625 gives t = 0.05625 / 0.1 = 0.5625.
                    // The endpoints lie on opposite sides, so the divisor is never zero.
                    kept.add(from.towards(to, (wall - from.jar[axis]) / (to.jar[axis] - from.jar[axis])));
                }
            }
            return kept;
        }

        private boolean inside(Vertex vertex, int axis, float wall, boolean below) {
            return below ? vertex.jar[axis] <= wall : vertex.jar[axis] >= wall;
        }

        private void write(List<Vertex> polygon) {
            int n = polygon.size();
            // Fans the polygon into quads that all share vertex 0. With 5 vertices this gives
            // 0,1,2,3 and then 0,3,4,4, where the repeated last vertex makes a triangle. With 3
            // vertices it gives 0,1,2,2.
            for (int i = 1; i + 1 < n; i += 2) {
                put(polygon.get(0));
                put(polygon.get(i));
                put(polygon.get(i + 1));
                put(polygon.get(Math.min(i + 2, n - 1)));
            }
        }

        private void put(Vertex vertex) {
            // If another buffer was handed out since this wrapper's consumer was fetched, the
            // consumer is fetched again from the target directly. Going to the target avoids
            // re-entering getBuffer and its finish.
            if (active != this) {
                out = target.getBuffer(renderType);
                active = this;
                if (!open.contains(this)) {
                    open.add(this);
                }
            }
            out.addVertex(vertex.x, vertex.y, vertex.z)
                    .setColor(vertex.r, vertex.g, vertex.b, vertex.a)
                    .setUv(vertex.u, vertex.v)
                    .setUv1(vertex.overlayU, vertex.overlayV)
                    .setUv2(vertex.lightU, vertex.lightV)
                    .setNormal(vertex.nx, vertex.ny, vertex.nz);
        }
    }
}
