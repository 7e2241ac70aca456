/*
 * Trades accuracy for speed in trigonometry and inverse square roots. A table of 8192 sine samples
 * covering one full turn is filled once, when the class loads. sin, cos and sinCos turn radians
 * into a table position and interpolate linearly between neighbouring samples, while wrapAngle
 * only snaps to a sample. atan2 uses a rational approximation folded across octants, and invSqrt
 * uses bit manipulation followed by Newton steps. The table and flag are written only in the
 * static initialiser and only read afterwards.
 */
package com.dorvevel.engine.util;

public final class FastMath {

    private static final int   TABLE_SIZE = 8192;
    private static final int   TABLE_MASK = TABLE_SIZE - 1;
    /**
     * There are about 1303.8 table entries per radian, so π/2 maps to position 2048 and a full
     * turn maps to 8192, which the mask wraps to 0.
     */
    private static final float TO_INDEX   = TABLE_SIZE / (2.0f * (float) Math.PI);
    private static final float FROM_INDEX = (2.0f * (float) Math.PI) / TABLE_SIZE;

    private static volatile boolean INITIALIZED = false;
    private static final float[] SIN_TABLE = new float[TABLE_SIZE];

    static {
        for (int i = 0; i < TABLE_SIZE; i++) {
            SIN_TABLE[i] = (float) StrictMath.sin(i * (2.0 * Math.PI / TABLE_SIZE));
        }
        INITIALIZED = true;
    }

    private FastMath() {}

    /**
     * Calling this forces the static initialiser to have run, so the table is filled before first
     * use; it throws only if the flag is still unset.
     */
    public static void init() {
        if (!INITIALIZED) throw new IllegalStateException("[DorvevelEngine] FastMath LUT failed to initialize!");
    }

    public static float sin(float rad) {
        final float pos = rad * TO_INDEX;
        final int   idx = (int) pos;
        final float frac = pos - idx;
        // TABLE_MASK works because TABLE_SIZE is a power of two, so idx + 1 at 8191 wraps to entry
        // 0 and the last segment interpolates back toward sin(0).
        final float s0  = SIN_TABLE[idx & TABLE_MASK];
        final float s1  = SIN_TABLE[(idx + 1) & TABLE_MASK];
        return s0 + (s1 - s0) * frac;
    }

    public static float cos(float rad) {
        return sin(rad + (float)(Math.PI * 0.5));
    }

    /**
     * out needs at least two elements; sine goes to out[0] and cosine to out[1], sharing one index
     * and fraction.
     */
    public static void sinCos(float rad, float[] out) {
        final float pos  = rad * TO_INDEX;
        final int   idx  = (int) pos;
        final float frac = pos - idx;
        final int   i0   = idx & TABLE_MASK;
        final int   i1   = (idx + 1) & TABLE_MASK;
        final float s0 = SIN_TABLE[i0];
        final float s1 = SIN_TABLE[i1];
        out[0] = s0 + (s1 - s0) * frac;
        // Reading a quarter table (2048 entries, or π/2) ahead gives cos as sin(θ+π/2); at rad = 0
        // this yields out[0] = 0 and out[1] = SIN_TABLE[2048] = 1.
        final int ci0 = (i0 + TABLE_SIZE / 4) & TABLE_MASK;
        final int ci1 = (i1 + TABLE_SIZE / 4) & TABLE_MASK;
        final float c0 = SIN_TABLE[ci0];
        final float c1 = SIN_TABLE[ci1];
        out[1] = c0 + (c1 - c0) * frac;
    }

    public static float atan2(float y, float x) {
        // This case is handled first because absX would be zero in the divisions below; when both
        // inputs are zero the result is 0.
        if (x == 0.0f) {
            return y > 0.0f ? (float)(Math.PI * 0.5) :
                    y < 0.0f ? -(float)(Math.PI * 0.5) : 0.0f;
        }
        final float absY  = y < 0.0f ? -y : y;
        final float absX  = x < 0.0f ? -x : x;
        float angle;
        // Dividing the smaller magnitude by the larger keeps t within [0, 1]; for y = x = 1, t = 1
        // and angle = 1 / 1.28125 ≈ 0.7805, against π/4 ≈ 0.7854.
        if (absX >= absY) {
            final float t = absY / absX;
            angle = t / (1.0f + 0.28125f * t * t);
            if (x < 0.0f) angle = (float) Math.PI - angle;
        } else {
            final float t = absX / absY;
            angle = (float)(Math.PI * 0.5) - t / (1.0f + 0.28125f * t * t);
            if (x < 0.0f) angle = (float) Math.PI - angle;
        }
        // Quadrant signs are restored last: a negative x mirrors the angle about π/2, and a
        // negative y flips its sign.
        return y < 0.0f ? -angle : angle;
    }

    public static float invSqrt(float x) {
        // Non-positive input returns 0 rather than infinity or NaN.
        if (x <= 0.0f) return 0.0f;
        final float xhalf = 0.5f * x;
        int bits = Float.floatToRawIntBits(x);
        // Halving and subtracting the raw bit pattern gives a rough first estimate, which the
        // Newton step x * (1.5 - xhalf * x * x) then refines.
        bits = 0x5F3759DF - (bits >> 1);
        x = Float.intBitsToFloat(bits);
        return x * (1.5f - xhalf * x * x);
    }

    public static float invSqrtPrecise(float x) {
        if (x <= 0.0f) return 0.0f;
        final float xhalf = 0.5f * x;
        int bits = Float.floatToRawIntBits(x);
        bits = 0x5F3759DF - (bits >> 1);
        x = Float.intBitsToFloat(bits);
        // The second Newton step costs more than invSqrt but gives a closer result.
        x *= (1.5f - xhalf * x * x);
        return x * (1.5f - xhalf * x * x);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : v > max ? max : v;
    }

    public static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    public static float lerpf(float a, float b, float t) {
        return a + (b - a) * t;
    }

    public static float distSq2D(float x1, float z1, float x2, float z2) {
        final float dx = x2 - x1, dz = z2 - z1;
        return dx * dx + dz * dz;
    }

    public static double distSq3D(double x1, double y1, double z1,
                                  double x2, double y2, double z2) {
        final double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        return dx * dx + dy * dy + dz * dz;
    }

    public static float wrapAngle(float rad) {
        final float pos = rad * TO_INDEX;
        // Snaps the angle to a whole table step inside [0, 2π) without interpolating; the mask
        // also folds negative and large angles into that range.
        final int   idx = ((int) pos) & TABLE_MASK;
        return idx * FROM_INDEX;
    }

    public static float toRadians(float degrees) { return degrees * 0.017453292519943295f; }
    public static float toDegrees(float radians) { return radians * 57.29577951308232f; }

    // Double overloads compute at float precision.
    public static double sin(double rad) { return sin((float) rad); }
    public static double cos(double rad) { return cos((float) rad); }
}
