package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.job.FarmerJob;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A crop held by an allay and bent as a simple Verlet rope of nodes running from the
 * block's floor to its top. One node, the grip, follows the hand; the others are pulled
 * along by length constraints and straightening constraints, fall under gravity and
 * stay above the floor.
 *
 * The crop is drawn with the baked quads of its block model, cut at the node heights
 * and placed along the bent rope.
 */
final class BentCrop {

    /** Index of the node the hand holds. */
    static final int GRIP = 4;

    /** How much the crop is narrowed around the grip, and how far (in pixels) the narrowing reaches. */
    private static final double PINCH_DEPTH = 0.62, PINCH_REACH = 2.6;

    /** Share of a stretch corrected on the segments below the grip, and the straightening
     * shares of the nodes below and above the grip. */
    private static final double LEAF_SNAP = 0.025, LEAF_BEND = 0.01, TOP_BEND = 0.09;
    /** Velocity damping per second and speed cap in blocks per second of the free nodes. */
    private static final double LEAF_DAMPING = 6.0, LEAF_MAX_SPEED = 3.5;
    /** Constraint passes per step. */
    private static final int BEND_ITERATIONS = 10;
    /** Downward acceleration in blocks per second squared. */
    private static final double GRAVITY = 16.0;
    /** Fixed simulation step, 120 Hz. */
    private static final double STEP = 1.0 / 120.0;

    /** How far the grip may move sideways from its rest position while the crop is rooted. */
    private static final double ROOTED_REACH = 0.12;

    /** Straightening share of the lowest node, how far the root may lift, and which part
     * of the grip's overreach lifts it. */
    private static final double ROOT_BEND = 0.3, ROOT_GIVE = 0.075, ROOT_SIDE = 0.0375,
            ROOT_TUG = 0.35;

    /** Height of each node above the block's floor, the width factor of each segment and
     * the rest length of each segment. */
    private final double[] nodes, pinch;
    private final double[] seg;
    /** Rest positions, current positions and velocities of the nodes. */
    private final Vec3[] rest, x, v;
    /** The block's floor height, and the rest distance from the base to the grip. */
    private final double floor, below;

    final BlockPos pos;
    final BlockState state;
    /** Offset from the hold point to the grip node. */
    @Nullable private Vec3 offset;
    /**
     * Hold point at the end of the previous step call; null until the first call, which only
     * records it.
     */
    @Nullable private Vec3 lastHold;
    /** Simulation time reached so far. */
    private double clock = Double.NaN;
    /** The hand frame at the moment the lock began. */
    @Nullable private Matrix3f lockFrom;

    /** Sets the grip offset from the allay's position, a little above it. */
    void holdFrom(Vec3 allayAt) {
        // The grip node starts at its rest position when the hold point is 0.14 blocks above the
        // allay, so the crop does not jump when it is first held.
        offset = rest[GRIP].subtract(allayAt.add(0.0, FarmerJob.PULL_FIST_UP, 0.0));
    }

    boolean hidden;
    int idle;

    BentCrop(BlockPos pos, BlockState state, double grab) {
        this.pos = pos;
        this.state = state;

        // Grip row in pixels: grab 0 gives 1, grab 1 gives 17. For example, grab 0.5 gives g = 9
        // and rows 0, 6, 7, 8, 9, 10, 11, 12, 14, 16.
        double g = 1.0 + grab * 16.0;
        // Node heights in pixels: floor, three below the grip, the grip, three above,
        // halfway to the top, the top.
        double[] rows = {0.0, g - 3.0, g - 2.0, g - 1.0, g, g + 1.0, g + 2.0, g + 3.0,
                (g + 19.0) / 2.0, 16.0};
        nodes = new double[rows.length];
        // Rows are moved down one pixel and turned into blocks: row 0 gives -0.0625 and row 16
        // gives 0.9375. The rows rise strictly only for g between 3 and 13 (grab between 0.125 and
        // 0.75). place divides by each node gap, and clip relies on that order.
        for (int k = 0; k < nodes.length; k++) nodes[k] = (rows[k] - 1.0) / 16.0;
        pinch = new double[rows.length - 1];
        for (int s = 0; s < rows.length - 1; s++) {
            // Segments near the grip are drawn narrower.
            double d = ((rows[s] + rows[s + 1]) / 2.0 - rows[GRIP]) / PINCH_REACH;
            // With g = 9, the segment from row 9 to row 10 has d = 0.5 / 2.6 ≈ 0.19, which gives a
            // pinch of about 0.40. Segments a few pixels away come out close to 1.
            pinch[s] = 1.0 - PINCH_DEPTH * Math.exp(-d * d);
        }

        seg = new double[nodes.length - 1];
        for (int k = 0; k < seg.length; k++) seg[k] = nodes[k + 1] - nodes[k];
        floor = pos.getY();
        Vec3 foot = Vec3.atBottomCenterOf(pos);
        rest = new Vec3[nodes.length];
        x = new Vec3[nodes.length];
        v = new Vec3[nodes.length];
        for (int k = 0; k < x.length; k++) {
            rest[k] = foot.add(0.0, nodes[k], 0.0);
            x[k] = rest[k];
            v[k] = Vec3.ZERO;
        }
        // stalk compares the grip's distance from the base against this value.
        below = nodes[GRIP] - nodes[0];
    }

    /**
     * Advances the simulation in fixed steps (see STEP) up to the given clock; time shorter
     * than a step waits for the next call.
     *
     * @param rooted  whether the crop is still in the ground
     * @param flightT flight time at the end of this call
     * @param lock    [start, end] of the time the crop follows the hand frame, or null
     * @param turn    the current hand frame, or null
     */
    void step(Vec3 hold, double clock, boolean rooted, double flightT,
              @Nullable double[] lock, @Nullable Matrix3f turn) {
        // If holdFrom was never called, the grip keeps its current offset from the first hold
        // point.
        if (offset == null) offset = rest[GRIP].subtract(hold);
        if (lastHold == null) {
            // The first call only starts the clock.
            lastHold = hold;
            this.clock = clock;
            return;
        }
        double span = clock - this.clock;
        // At most 240 steps (2 s) run per call. The clock advances only by the steps actually run,
        // so a remainder or a longer gap is carried into later calls.
        int steps = (int) Math.min(240, Math.floor(span / STEP));
        if (steps <= 0) return;
        Vec3 from = lastHold;

        // Once uprooted, the offset decays as exp(-8 t): after 0.25 s, about 13.5% of it is left.
        if (!rooted) offset = offset.scale(Math.exp(-8.0 * steps * STEP));

        int n = x.length;
        // About 0.951 per step at 120 Hz.
        double keep = Math.exp(-LEAF_DAMPING * STEP);
        Vec3[] before = new Vec3[n];
        for (int s = 1; s <= steps; s++) {
            // Hold point and flight time are interpolated per step.
            double t = flightT - (steps - s) * STEP;
            Vec3 q = from.lerp(hold, (double) s / steps);
            System.arraycopy(x, 0, before, 0, n);
            for (int k = 0; k < n; k++) {
                if (k == GRIP) continue;
                v[k] = v[k].add(0.0, -GRAVITY * STEP, 0.0).scale(keep);
                x[k] = x[k].add(v[k].scale(STEP));
            }
            // The grip is placed directly rather than integrated; its velocity is only recomputed
            // below.
            x[GRIP] = q.add(offset);

            if (rooted) {
                // A rooted crop keeps its grip close to the rest position sideways.
                Vec3 side = new Vec3(x[GRIP].x - rest[GRIP].x, 0, x[GRIP].z - rest[GRIP].z);
                double far = side.length();
                // The grip is pulled back onto the ROOTED_REACH circle around its rest position,
                // and its height is kept.
                if (far > ROOTED_REACH) x[GRIP] = x[GRIP].subtract(side.scale(1.0 - ROOTED_REACH / far));
            }

            for (int i = 0; i < BEND_ITERATIONS; i++) {
                // Segments below the grip correct only a share of a stretch; compression is
                // always corrected in full.
                for (int j = 0; j < nodes.length - 1; j++)
                    pull(j, j + 1, seg[j], j > 0 && j < GRIP ? LEAF_SNAP : 1.0);
                // Nodes above the grip lean towards upright, nodes below towards the line
                // through their upper neighbours.
                for (int k = GRIP; k < rest.length - 1; k++) stand(-1, k, k + 1, seg[k], TOP_BEND);
                for (int k = GRIP; k > 0; k--) stand(k + 1, k, k - 1, seg[k - 1],
                        k == 1 ? ROOT_BEND : LEAF_BEND);
                // This is 1/16 block below the block's floor, the rest height of node 0; no node
                // may sink lower.
                double low = floor + nodes[0];
                for (int k = 0; k < x.length; k++) if (x[k].y < low) x[k] = new Vec3(x[k].x, low, x[k].z);
            }
            // stalk overwrites every node below the grip. While rooted, the constraint passes
            // therefore only shape the nodes above the grip.
            if (rooted) stalk(x[GRIP]);
            if (lock != null && turn != null) {
                // The weight ramps in over 0.08 s after lock[0] and back out over 0.08 s after
                // lock[1].
                double w = smooth((t - lock[0]) / 0.08) * (1.0 - smooth((t - lock[1]) / 0.08));
                if (w > 0.0) {
                    // The frame is captured on the first step with a positive weight and reused
                    // from then on.
                    if (lockFrom == null) lockFrom = new Matrix3f(turn);
                    // Rotation of the hand frame since the lock began, applied to the rest shape.
                    Matrix3f rel = new Matrix3f(turn).mul(new Matrix3f(lockFrom).transpose());
                    for (int k = 0; k < x.length; k++) {
                        if (k == GRIP) continue;
                        Vector3f o = new Vector3f((float) (rest[k].x - rest[GRIP].x),
                                (float) (rest[k].y - rest[GRIP].y), (float) (rest[k].z - rest[GRIP].z));
                        rel.transform(o);
                        Vec3 want = x[GRIP].add(o.x(), o.y(), o.z());
                        x[k] = x[k].lerp(want, w);
                    }
                }
            }
            // Velocities from the moved positions, capped for the free nodes.
            for (int k = 0; k < n; k++) {
                // Velocity includes the constraint corrections. The grip is left out of the cap.
                v[k] = x[k].subtract(before[k]).scale(1.0 / STEP);
                double speed = v[k].length();
                if (k != GRIP && speed > LEAF_MAX_SPEED) v[k] = v[k].scale(LEAF_MAX_SPEED / speed);
            }
        }
        this.clock += steps * STEP;
        lastHold = hold;
    }

    /** Moves nodes a and b towards the given distance; the grip node does not move. */
    private void pull(int a, int b, double length, double share) {
        Vec3 d = x[b].subtract(x[a]);
        double dist = Math.max(1.0e-9, d.length());
        // Example: with dist 1.1, length 1.0 and share 0.025, the two nodes close 0.0025 blocks of
        // the 0.1 stretch.
        double fix = (dist - length) / dist * (dist > length ? share : 1.0);
        // The grip has weight 0, so its neighbour takes the whole correction.
        double wa = a == GRIP ? 0 : 1, wb = b == GRIP ? 0 : 1;
        if (wa + wb == 0) return;
        x[a] = x[a].add(d.scale(fix * wa / (wa + wb)));
        x[b] = x[b].subtract(d.scale(fix * wb / (wa + wb)));
    }

    /** Moves node c by the given share towards the point at the given distance from b along
     * the line from a through b, or straight up from b when a is negative. */
    private void stand(int a, int b, int c, double length, double share) {
        // The grip is never moved by straightening.
        if (c == GRIP) return;
        Vec3 d = a < 0 ? new Vec3(0, 1, 0) : x[b].subtract(x[a]);
        double dist = d.length();
        // A near-zero direction gives no line to straighten along.
        if (dist < 1.0e-6) return;
        Vec3 want = x[b].add(d.scale(length / dist));
        x[c] = x[c].add(want.subtract(x[c]).scale(share));
    }

    /** Places the nodes below the grip of a rooted crop: the base lifts a little when the grip
     * is farther than the rest distance, and the stalk between bows out sideways when shorter. */
    private void stalk(Vec3 grip) {
        Vec3 d = grip.subtract(rest[0]);
        // Example: an overreach of 0.1 lifts the base by 0.035. The lift is never more than 0.075
        // and never negative.
        double lift = Mth.clamp((d.length() - below) * ROOT_TUG, 0.0, ROOT_GIVE);
        x[0] = rest[0].add(0, lift, 0);
        x[1] = x[0].add(0, seg[0], 0);
        v[0] = Vec3.ZERO;
        v[1] = Vec3.ZERO;
        double stalks = below - seg[0];
        Vec3 e = grip.subtract(x[1]);
        double dist = e.length();
        Vec3 side = Math.abs(e.x) + Math.abs(e.z) > 1.0e-4
                ? new Vec3(e.x, 0, e.z).normalize() : new Vec3(1, 0, 0);
        // Half the sideways sag of a stalk of fixed length spanning a shorter distance. Example:
        // stalks 0.5 and dist 0.4 give 0.15.
        double bow = Math.sqrt(Math.max(0.0, stalks * stalks - dist * dist)) * 0.5;
        for (int k = 2; k < GRIP; k++) {
            // f runs from 0 at node 1 to 1 at the grip, because nodes[GRIP] - nodes[1] equals
            // stalks; the sine is zero at both ends.
            double f = (nodes[k] - nodes[1]) / stalks;
            x[k] = x[1].add(e.scale(f)).add(side.scale(bow * Math.sin(Math.PI * f)));
        }
    }

    /**
     * Smoothstep: 0 for u ≤ 0, 0.5 at u = 0.5, 1 for u ≥ 1.
     */
    private static double smooth(double u) {
        u = Mth.clamp(u, 0.0, 1.0);
        return u * u * (3.0 - 2.0 * u);
    }

    /**
     * Draws the crop relative to the given position, scaled around its grip, with the baked
     * block model; returns false when the model could not be drawn.
     */
    boolean draw(Level level, Vec3 at, double size, PoseStack poseStack, AllayDraw buffers) {
        int n = x.length;
        Vec3 grip = x[GRIP];
        Vec3[] p = new Vec3[n];
        // Node positions are scaled around the grip, so the grip stays put whatever the size.
        for (int k = 0; k < n; k++) p[k] = grip.add(x[k].subtract(grip).scale(size)).subtract(at);
        double[] stripW = new double[n - 1];
        for (int s = 0; s < n - 1; s++) {
            double stretch = x[s + 1].distanceTo(x[s]) / seg[s];
            // A stretched segment draws thinner: stretch 2 gives 0.71. The factor stays within 0.7
            // to 1.2.
            double thin = Mth.clamp(1.0 / Math.sqrt(Math.max(1.0e-6, stretch)), 0.7, 1.2);
            stripW[s] = size * thin * pinch[s];
        }

        // Orientation and width of the rope at each node.
        Quaternionf[] turn = new Quaternionf[n];
        float[] width = new float[n];
        for (int k = 0; k < n; k++) {
            Vec3 d = k == 0 ? x[1].subtract(x[0])
                    : k == n - 1 ? x[n - 1].subtract(x[n - 2]) : x[k + 1].subtract(x[k - 1]);
            if (d.lengthSqr() < 1.0e-10) d = new Vec3(0, 1, 0);
            d = d.normalize();
            turn[k] = new Quaternionf().rotationTo(0.0f, 1.0f, 0.0f, (float) d.x, (float) d.y, (float) d.z);
            // End nodes take the width of their only strip; inner nodes average their two strips.
            width[k] = (float) (k == 0 ? stripW[0] : k == n - 1 ? stripW[n - 2] : (stripW[k - 1] + stripW[k]) * 0.5);
        }

        // Light is sampled at the block position, not at the crop's current position.
        int light = LightCoordsUtil.getLightCoords(level, pos);
        try {
            BlockStateModel model = Minecraft.getInstance().getModelManager()
                    .getBlockStateModelSet().get(state);
            long seed = state.getSeed(pos);
            PoseStack.Pose pose = poseStack.last();
            // Every part of the model, each quad with the render type of its layer.
            List<BlockStateModelPart> parts = new ArrayList<>();
            // The random source is seeded from the block's seed, so the model parts chosen match
            // those of the placed block.
            model.collectParts(RandomSource.create(seed), parts);
            for (BlockStateModelPart part : parts) {
                List<BakedQuad> quads = new ArrayList<>(part.getQuads(null));
                for (Direction side : Direction.values()) quads.addAll(part.getQuads(side));
                for (BakedQuad quad : quads) {
                    drawQuad(quad, level, p, turn, width, light, pose,
                            buffers.getBuffer(movingType(quad)));
                }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The moving-block render type for the quad's layer. */
    private static RenderType movingType(BakedQuad quad) {
        return switch (quad.materialInfo().layer()) {
            case SOLID -> RenderTypes.solidMovingBlock();
            case CUTOUT -> RenderTypes.cutoutMovingBlock();
            case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
        };
    }

    /**
     * Cuts the baked quad at the node heights and draws each piece placed along its rope
     * segment, tinted with the block's tint for the quad.
     */
    private void drawQuad(BakedQuad quad, Level level, Vec3[] p, Quaternionf[] turn,
                          float[] width, int light, PoseStack.Pose pose, VertexConsumer out) {
        float r = 1.0f, g = 1.0f, b = 1.0f;
        int tintIndex = quad.materialInfo().tintIndex();
        List<BlockTintSource> tintSources = Minecraft.getInstance().getBlockColors().getTintSources(state);
        // Quads with a negative or out-of-range tint index, or a null tint source, stay untinted.
        if (tintIndex >= 0 && tintIndex < tintSources.size() && tintSources.get(tintIndex) != null) {
            int tint = level instanceof BlockAndTintGetter btg
                    ? tintSources.get(tintIndex).colorInWorld(state, btg, pos)
                    : tintSources.get(tintIndex).color(state);
            // Red, green and blue come from bits 16–23, 8–15 and 0–7; the top byte is ignored.
            r = ((tint >> 16) & 0xFF) / 255.0f;
            g = ((tint >> 8) & 0xFF) / 255.0f;
            b = (tint & 0xFF) / 255.0f;
        }
        // Corner: x, y, z, u, v.
        List<float[]> polygon = new ArrayList<>(4);
        for (int i = 0; i < 4; i++) {
            Vector3fc at = quad.position(i);
            long uv = quad.packedUV(i);
            polygon.add(new float[]{at.x(), at.y(), at.z(),
                    UVPair.unpackU(uv),
                    UVPair.unpackV(uv)});
        }
        Vector3f normal = quad.direction().step();
        int last = nodes.length - 2;
        for (int s = 0; s <= last; s++) {
            List<float[]> piece = polygon;
            // The first segment is not clipped below and the last is not clipped above, so
            // geometry outside the node range joins the end segments.
            if (s > 0) piece = clip(piece, (float) nodes[s], true);
            if (s < last) piece = clip(piece, (float) nodes[s + 1], false);
            // A piece with fewer than 3 corners lies entirely outside this segment.
            if (piece.size() < 3) continue;
            Vector3f[] at = new Vector3f[piece.size()];
            for (int i = 0; i < at.length; i++) at[i] = place(piece.get(i), s, p, turn, width);
            // The piece is emitted as a fan of quads from its first corner; the last quad
            // repeats a corner when the piece has an odd number of corners.
            for (int i = 1; i + 1 < at.length; i += 2) {
                int c = Math.min(i + 2, at.length - 1);
                for (int corner : new int[]{0, i, i + 1, c}) {
                    float[] q = piece.get(corner);
                    out.addVertex(pose, at[corner].x(), at[corner].y(), at[corner].z())
                            .setColor(r, g, b, 1.0f)
                            .setUv(q[3], q[4])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light)
                            .setNormal(pose, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    /** Position of a corner within segment s, blended between the two nodes' frames by its height. */
    private Vector3f place(float[] corner, int s, Vec3[] p, Quaternionf[] turn, float[] width) {
        // f falls outside 0 to 1 for corners beyond the end nodes, and the position is
        // extrapolated.
        double f = (corner[1] - nodes[s]) / (nodes[s + 1] - nodes[s]);
        Vec3 middle = p[s].lerp(p[s + 1], f);
        // x and z are centred on the block middle; height is carried by the rope, not by the
        // offset.
        Vector3f a = turn[s].transform(new Vector3f(corner[0] - 0.5f, 0.0f, corner[2] - 0.5f)).mul(width[s]);
        Vector3f b = turn[s + 1].transform(new Vector3f(corner[0] - 0.5f, 0.0f, corner[2] - 0.5f)).mul(width[s + 1]);
        a.lerp(b, (float) f);
        return new Vector3f((float) middle.x + a.x(), (float) middle.y + a.y(), (float) middle.z + a.z());
    }

    /**
     * Sutherland-Hodgman clipping against a horizontal plane; all attributes are interpolated
     * linearly.
     */
    private static List<float[]> clip(List<float[]> polygon, float y, boolean keepAbove) {
        List<float[]> out = new ArrayList<>(polygon.size() + 2);
        for (int i = 0; i < polygon.size(); i++) {
            float[] a = polygon.get(i);
            float[] b = polygon.get((i + 1) % polygon.size());
            // Corners exactly on the plane count as inside for both sides, so neighbouring pieces
            // share the cut edge.
            boolean inA = keepAbove ? a[1] >= y : a[1] <= y;
            boolean inB = keepAbove ? b[1] >= y : b[1] <= y;
            if (inA) out.add(a);
            if (inA != inB) {
                // The divisor is never zero, because inA and inB differ only when a and b lie on
                // opposite sides of y.
                float t = (y - a[1]) / (b[1] - a[1]);
                float[] c = new float[5];
                for (int j = 0; j < 5; j++) c[j] = a[j] + (b[j] - a[j]) * t;
                c[1] = y; // exactly on the plane, without rounding drift
                out.add(c);
            }
        }
        return out;
    }
}
