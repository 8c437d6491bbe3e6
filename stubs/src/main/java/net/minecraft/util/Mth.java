// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

import java.util.UUID;

/** Float and int maths helpers. */
public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = 180.0F / (float) Math.PI;
    public static final float EPSILON = 1.0E-5F;

    /**
     * Sine here is computed exactly with Math.sin, unlike Minecraft, which reads it from a table
     * of 65536 precomputed values, so results can differ slightly in the last digits.
     */
    public static float sin(double a) { return (float) Math.sin(a); }
    /**
     * Cosine is also exact in this stub, whereas Minecraft reads the same sine table offset by a
     * quarter turn.
     */
    public static float cos(double a) { return (float) Math.cos(a); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static double sqrt(double v) { return Math.sqrt(v); }
    public static float invSqrt(float v) { return 1.0F / (float) Math.sqrt(v); }
    /**
     * Plain Math.atan2 in this stub, unlike Minecraft, whose atan2 is a table-based approximation,
     * so angles may differ very slightly.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static float abs(float v) { return Math.abs(v); }
    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static long clamp(long v, long lo, long hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static double square(double v) { return v * v; }
    public static int square(int v) { return v * v; }
    public static float frac(float v) { return v - floor(v); }
    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }
    public static float wrapDegrees(float v) {
        float r = v % 360.0F;
        if (r >= 180.0F) r -= 360.0F;
        if (r < -180.0F) r += 360.0F;
        return r;
    }
    public static double wrapDegrees(double v) {
        double r = v % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }
    public static int wrapDegrees(int v) {
        int r = v % 360;
        if (r >= 180) r -= 360;
        if (r < -180) r += 360;
        return r;
    }
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static float approach(float v, float target, float step) {
        return v < target ? Math.min(v + step, target) : Math.max(v - step, target);
    }
    public static float approachDegrees(float v, float target, float step) {
        return approach(v, v + degreesDifference(v, target), step);
    }
    public static int nextInt(RandomSource r, int lo, int hi) { return lo >= hi ? lo : r.nextInt(hi - lo + 1) + lo; }
    public static float nextFloat(RandomSource r, float lo, float hi) { return lo >= hi ? lo : r.nextFloat() * (hi - lo) + lo; }
    public static UUID createInsecureUUID(RandomSource r) {
        long hi = r.nextLong() & -61441L | 16384L;
        long lo = r.nextLong() & 4611686018427387903L | Long.MIN_VALUE;
        return new UUID(hi, lo);
    }
    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
}
