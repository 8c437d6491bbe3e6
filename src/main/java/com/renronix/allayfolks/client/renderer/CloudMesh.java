package com.renronix.allayfolks.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/**
 * A rounded cloud block shell, built once per neighbour mask. The shell is a vertical
 * stack of rings around the block; sides that are open get rounded edges and corners,
 * joined sides stay flush, and each vertex carries a normal and a height-based colour.
 */
final class CloudMesh {

    /**
     * In block units: 5.5/16 is 0.34375 for top and bottom rounding. Corners use 0.6875, or 0.375
     * when two opposite sides are open.
     */
    static final float RADIUS = 5.5F / 16.0F;
    static final float RADIUS_WIDE = 11.0F / 16.0F;
    static final float RADIUS_NARROW = 6.0F / 16.0F;
    private static final int CORNER_STEPS = 10;
    private static final int EDGE_STEPS = 7;

    /**
     * AROUND[i] ends corner i at CORNERS[i]: corner 0 at (0,0) lies between WEST and NORTH, corner
     * 1 between NORTH and EAST, and so on.
     */
    private static final Direction[] AROUND = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    private static final float[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    /**
     * Bits 0..5 are the six sides by get3DDataValue and bits 6..9 are the inside-corner bits, so
     * masks range 0..1023; anything else is out of bounds. Entries are built lazily on first use.
     */
    private static final CloudMesh[] MESHES = new CloudMesh[1 << 10];

    /** Bit marking a corner with both sides joined that gets an inside fold. */
    static int insideCornerBit(int corner) { return 1 << (6 + corner); }

    static Direction[] cornerSides(int corner) {
        // Returns {leading, trailing}, in the same order the ring builder uses for that corner.
        return new Direction[]{AROUND[(corner + 3) % 4], AROUND[corner]};
    }

    static int bit(Direction side) { return 1 << side.get3DDataValue(); }

    /** The cached shell for a neighbour mask. */
    static CloudMesh of(int joined) {
        CloudMesh mesh = MESHES[joined];
        if (mesh == null) MESHES[joined] = mesh = new CloudMesh(joined);
        return mesh;
    }

    /** Quads with per-vertex normals, winding outward. */
    final List<float[][]> quads = new ArrayList<>();

    private final int joined;
    private final float cornerRadius;

    private CloudMesh(int joined) {
        this.joined = joined;
        // Narrower corners when the shell is open on two opposite sides.
        boolean lateralX = open(Direction.WEST) && open(Direction.EAST);
        boolean lateralZ = open(Direction.NORTH) && open(Direction.SOUTH);
        cornerRadius = lateralX || lateralZ ? RADIUS_NARROW : RADIUS_WIDE;

        // Cross-section profile as {inset, y, cos, sin}, rounded at the bottom and top
        // when those sides are open.
        boolean top = open(Direction.UP);
        boolean bottom = open(Direction.DOWN);
        List<float[]> profile = new ArrayList<>();
        if (bottom) {
            for (int j = 0; j <= EDGE_STEPS; j++) {
                // The angle runs from -π/2 to 0. At the first step the inset is 0.34375, y is 0
                // and the normal points down; at the last step the inset is 0 and y is 0.34375
                // with a horizontal normal.
                float a = -Mth.HALF_PI + Mth.HALF_PI * j / EDGE_STEPS;
                profile.add(new float[]{RADIUS * (1 - Mth.cos(a)), RADIUS + RADIUS * Mth.sin(a), Mth.cos(a), Mth.sin(a)});
            }
        } else {
            profile.add(new float[]{0, 0, 1, 0});
        }
        if (top) {
            for (int j = 0; j <= EDGE_STEPS; j++) {
                float a = Mth.HALF_PI * j / EDGE_STEPS;
                // The arc mirrors the bottom one, from inset 0 at y 1-RADIUS up to inset RADIUS at
                // y 1. The straight wall is the single band between the last bottom ring and the
                // first top ring.
                profile.add(new float[]{RADIUS * (1 - Mth.cos(a)), 1 - RADIUS + RADIUS * Mth.sin(a), Mth.cos(a), Mth.sin(a)});
            }
        } else {
            profile.add(new float[]{0, 1, 1, 0});
        }

        List<Ring> rings = new ArrayList<>();
        // Every ring applies the same open tests, so all rings have the same vertex count; the
        // wall loop indexes ring b with ring a's size.
        for (float[] e : profile) rings.add(ring(e[0], e[1], e[2], e[3]));

        // Walls: one quad per open wall segment between adjacent rings.
        for (int i = 0; i + 1 < rings.size(); i++) {
            Ring a = rings.get(i);
            Ring b = rings.get(i + 1);
            for (int j = 0; j < a.size(); j++) {
                // A segment flagged closed lies along a joined side or across a collapsed join,
                // and gets no wall.
                if (a.openEdge[j]) {
                    int next = (j + 1) % a.size();
                    // A zero facing makes quad() wind by the vertex normals.
                    quad(new float[]{0, 0, 0}, a.vertex(j), a.vertex(next), b.vertex(next), b.vertex(j));
                }
            }
        }
        // Caps: fans closing the top and bottom rings.
        if (top) fan(rings.get(rings.size() - 1), 1);
        if (bottom) fan(rings.get(0), -1);
    }

    private boolean open(Direction side) {
        return (joined & bit(side)) == 0;
    }

    private void fan(Ring ring, float vertical) {
        float sx = 0, sz = 0;
        // The fan centre is the average of the ring's vertices.
        for (int j = 0; j < ring.size(); j++) { sx += ring.x[j]; sz += ring.z[j]; }
        sx /= ring.size();
        sz /= ring.size();
        float[] center = shade(sx, ring.y, sz, 0, vertical, 0);
        for (int j = 0; j < ring.size(); j++) {
            int next = (j + 1) % ring.size();
            float[] a = shade(ring.x[j], ring.y, ring.z[j], 0, vertical, 0);
            float[] b = shade(ring.x[next], ring.y, ring.z[next], 0, vertical, 0);
            // Each fan triangle is stored as a quad with its last vertex repeated, so every entry
            // has four vertices.
            quad(new float[]{0, vertical, 0}, center, a, b, b);
        }
    }

    private void quad(float[] facing, float[] n0, float[] n1, float[] n2, float[] n3) {
        float ux = n1[0] - n0[0], uy = n1[1] - n0[1], uz = n1[2] - n0[2];
        float vx = n2[0] - n0[0], vy = n2[1] - n0[1], vz = n2[2] - n0[2];
        // A collapsed first edge gives no normal; measure from the next vertices instead.
        if (ux * ux + uy * uy + uz * uz < 1e-10F) {
            ux = n2[0] - n1[0]; uy = n2[1] - n1[1]; uz = n2[2] - n1[2];
            vx = n3[0] - n1[0]; vy = n3[1] - n1[1]; vz = n3[2] - n1[2];
        }
        float cx = uy * vz - uz * vy;
        float cy = uz * vx - ux * vz;
        float cz = ux * vy - uy * vx;
        // Wind to agree with the given facing, or with the summed vertex normals if none is given.
        float fx = facing[0], fy = facing[1], fz = facing[2];
        if (fx == 0 && fy == 0 && fz == 0) {
            fx = n0[3] + n1[3] + n2[3] + n3[3];
            fy = n0[4] + n1[4] + n2[4] + n3[4];
            fz = n0[5] + n1[5] + n2[5] + n3[5];
        }
        // A non-negative dot keeps the order; otherwise the quad is stored reversed.
        quads.add(cx * fx + cy * fy + cz * fz >= 0 ? new float[][]{n0, n1, n2, n3} : new float[][]{n3, n2, n1, n0});
    }

    // -- shading. {x, y, z, nx, ny, nz, r, g, b, a} --

    private static final float[] TOP = {252.0F, 252.0F, 250.0F};
    private static final float[] SHADOW = {206.0F, 214.0F, 228.0F};
    private static final float[] UNDER = {196.0F, 206.0F, 224.0F};

    private static float[] shade(float x, float y, float z, float nx, float ny, float nz) {
        // Side colour fades from the top tone towards the shadow tone further down.
        float t = Mth.clamp((1 - y - 0.1875F) / 0.75F, 0, 1);
        t = t * t * (3 - 2 * t);
        float[] rgb = new float[3];
        for (int i = 0; i < 3; i++) {
            float side = Mth.lerp(t, TOP[i], SHADOW[i]);
            // Channels are on a 0..255 scale. The vertical normal component blends toward the top
            // tone when facing up and toward the underside tone when facing down.
            rgb[i] = ny >= 0 ? Mth.lerp(ny, side, TOP[i]) : Mth.lerp(-ny, side, UNDER[i]);
        }
        // Lower sides and the underside are slightly translucent.
        float alpha = ny >= 0 ? Mth.lerp(ny, 1 - 0.30F * t, 1.0F) : Mth.lerp(-ny, 1 - 0.30F * t, 0.8F);
        return new float[]{x, y, z, nx, ny, nz, rgb[0], rgb[1], rgb[2], alpha};
    }

    // -- ring geometry --

    private Ring ring(float offset, float y, float vx, float vy) {
        Ring ring = new Ring(y, vx, vy);
        for (int i = 0; i < 4; i++) {
            Direction leading = AROUND[(i + 3) % 4];
            Direction trailing = AROUND[i];
            float[] corner = CORNERS[i];
            boolean a = open(leading);
            boolean b = open(trailing);
            if (a && b) {
                float r = cornerRadius;
                // The arc centre sits r inside the corner along both open sides.
                float cx = corner[0] - leading.getStepX() * r - trailing.getStepX() * r;
                float cz = corner[1] - leading.getStepZ() * r - trailing.getStepZ() * r;
                for (int j = 0; j <= CORNER_STEPS; j++) {
                    float a0 = Mth.HALF_PI * j / CORNER_STEPS;
                    float nx = leading.getStepX() * Mth.cos(a0) + trailing.getStepX() * Mth.sin(a0);
                    float nz = leading.getStepZ() * Mth.cos(a0) + trailing.getStepZ() * Mth.sin(a0);
                    // An inset larger than r is clamped to 0, which collapses the arc onto its
                    // centre. Each normal is a unit mix of two perpendicular axes.
                    ring.add(cx + nx * Math.max(0, r - offset), cz + nz * Math.max(0, r - offset), nx, nz, j < CORNER_STEPS || b);
                }
            } else if (!a && !b && (joined & insideCornerBit(i)) != 0) {
                // Inside fold: the corner steps in along both sides.
                float ox = trailing.getStepX() * offset, oz = trailing.getStepZ() * offset;
                float cx = leading.getStepX() * offset, cz = leading.getStepZ() * offset;
                // The four points make a sharp crease, with two coincident points carrying
                // different normals. Only the two fold steps are walls; the zero-length join and
                // the run along the joined side are not.
                ring.add(corner[0] - ox, corner[1] - oz, trailing.getStepX(), trailing.getStepZ(), true);
                ring.add(corner[0] - ox - cx, corner[1] - oz - cz, trailing.getStepX(), trailing.getStepZ(), false);
                ring.add(corner[0] - ox - cx, corner[1] - oz - cz, leading.getStepX(), leading.getStepZ(), true);
                ring.add(corner[0] - cx, corner[1] - cz, leading.getStepX(), leading.getStepZ(), false);
            } else {
                // A single corner point, inset along whichever sides are open.
                float x = corner[0] - (a ? leading.getStepX() * offset : 0) - (b ? trailing.getStepX() * offset : 0);
                float z = corner[1] - (a ? leading.getStepZ() * offset : 0) - (b ? trailing.getStepZ() * offset : 0);
                Direction side = b ? trailing : leading;
                ring.add(x, z, side.getStepX(), side.getStepZ(), b);
            }
        }
        return ring;
    }

    private final class Ring {
        final float y;
        final float cos;
        final float sin;
        /**
         * Capacity is 48: a corner adds at most 11 points (CORNER_STEPS + 1), and 4 × 11 = 44
         * fits.
         */
        float[] x = new float[4 * (CORNER_STEPS + 1) + 4];
        float[] z = new float[x.length];
        float[] nx = new float[x.length];
        float[] nz = new float[x.length];
        boolean[] openEdge = new boolean[x.length];
        private int size;

        Ring(float y, float vx, float vy) {
            this.y = y;
            this.cos = vx;
            this.sin = vy;
        }

        void add(float px, float pz, float normalX, float normalZ, boolean isOpenEdge) {
            x[size] = px;
            z[size] = pz;
            nx[size] = normalX;
            nz[size] = normalZ;
            openEdge[size] = isOpenEdge;
            size += 1;
        }

        int size() { return size; }

        float[] vertex(int index) {
            // The horizontal normal is scaled by the ring's cos and paired with its sin as y, so
            // it stays unit length.
            return shade(x[index], y, z[index], nx[index] * cos, sin, nz[index] * cos);
        }
    }
}
