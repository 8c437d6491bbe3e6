package com.renronix.allayfolks.colony;

import java.util.ArrayList;
import java.util.List;

/**
 * One trip through an area as a route: from the start point, zig-zag lane by
 * lane across the area, then to the end point if there is one. The area is given
 * in chunk coordinates; everything else works in block coordinates and unit
 * progress (0 at the start, 1 at the end).
 *
 * Lanes run along x and are laid across the depth (z), about one {@code sight}
 * apart.
 */
public record TripPath(int[] area, double[] from, double[] to, int sight) {

    /**
     * The area is {minChunkX, minChunkZ, maxChunkX, maxChunkZ} with both ends inclusive. The max
     * edges add one chunk, so {0,0,1,1} spans 0 to 32 on both axes.
     */
    private double minX() {
        return area[0] * 16.0;
    }

    private double maxX() {
        return (area[2] + 1) * 16.0;
    }

    private double minZ() {
        return area[1] * 16.0;
    }

    private double maxZ() {
        return (area[3] + 1) * 16.0;
    }

    /** Number of lanes across the area's depth (z), at least one. */
    public int lanes() {
        // A sight of zero or less counts as 1. For example, a depth of 32 with sight 12 gives
        // ceil(2.67) = 3 lanes.
        return Math.max(1, (int) Math.ceil((maxZ() - minZ()) / Math.max(1, sight)));
    }

    private double laneZ(int i) {
        // Each lane runs down the middle of its band. With 3 lanes over z 0 to 32, they lie at
        // about 5.33, 16 and 26.67.
        return minZ() + (maxZ() - minZ()) * (i + 0.5) / lanes();
    }

    /** A lane's band along the depth axis, edge to edge, as used by {@link #seen}. */
    private double bandFrom(int i) {
        return minZ() + (maxZ() - minZ()) * i / lanes();
    }

    private double bandTo(int i) {
        return minZ() + (maxZ() - minZ()) * (i + 1) / lanes();
    }

    /** The waypoints: start, lane ends zig-zagging between the area's walls, then the end point. */
    public List<double[]> points() {
        List<double[]> pts = new ArrayList<>();
        pts.add(from);
        for (int i = 0; i < lanes(); i++) {
            boolean east = i % 2 == 0; // even lanes run from the west wall to the east
            pts.add(new double[]{east ? minX() : maxX(), laneZ(i)});
            pts.add(new double[]{east ? maxX() : minX(), laneZ(i)});
        }
        // without an end point the route ends at the last lane
        if (to != null) {
            pts.add(to);
        }
        return pts;
    }

    private static double length(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
    }

    public double length() {
        List<double[]> pts = points();
        double len = 0.0;
        for (int i = 1; i < pts.size(); i++) {
            len += length(pts.get(i - 1), pts.get(i));
        }
        return len;
    }

    /** The spot on the route at unit progress {@code f}; f≥1 is the last point. */
    public double[] at(double f) {
        // The points are rebuilt on every call, and length() rebuilds them once more.
        List<double[]> pts = points();
        if (f >= 1.0) {
            return pts.get(pts.size() - 1);
        }
        // A negative f is clamped to the start.
        double left = Math.max(0.0, f) * length();
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1);
            double[] b = pts.get(i);
            double seg = length(a, b);
            // The last segment takes any distance left over from rounding, so the loop always
            // returns from here.
            if (left <= seg || i == pts.size() - 1) {
                // A zero-length segment, such as a start point that sits on the first lane's end,
                // is skipped at once.
                double t = seg <= 0.0 ? 1.0 : Math.min(1.0, left / seg);
                return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
            }
            left -= seg;
        }
        return pts.get(pts.size() - 1);
    }

    /** The parts of each lane walked so far at progress {@code f}, as xz
     * rectangles {minX, minZ, maxX, maxZ} covering the lane's band. */
    public List<double[]> seen(double f) {
        List<double[]> pts = points();
        List<double[]> seen = new ArrayList<>();
        double left = Math.max(0.0, Math.min(1.0, f)) * length();
        // The loop stops once the walked distance is used up, so lanes not yet reached give no
        // rectangle.
        for (int i = 1; i < pts.size() && left > 0.0; i++) {
            double[] a = pts.get(i - 1);
            double[] b = pts.get(i);
            double seg = length(a, b);
            // Point 0 is the start, and lane k has its ends at points 2k+1 and 2k+2. So segment 2
            // is lane 0 and segment 4 is lane 1. Odd segments are moves between lanes or onto the
            // end point.
            int lane = (i % 2 == 0) ? i / 2 - 1 : -1; // segments ending at an even point are the lane spans
            if (lane >= 0 && lane < lanes()) {
                double t = seg <= 0.0 ? 1.0 : Math.min(1.0, left / seg);
                double x = a[0] + (b[0] - a[0]) * t;
                // The rectangle covers only the walked part of the lane along x, but always the
                // lane's whole band in z.
                seen.add(new double[]{Math.min(a[0], x), bandFrom(lane),
                        Math.max(a[0], x), bandTo(lane)});
            }
            left -= seg;
        }
        return seen;
    }
}
