package com.dorvevel.engine.render;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * LightMap Memoization.
 *
 *  ● Compares game time, gamma and state flags (nightVision, conduitPower, skylight, ambient bits)
 *    with the last uploaded values
 *  ● isUploadNeeded() returns false → skip if unchanged
 */
public final class LightMapMemoizer {

    private static long  lastHash      = Long.MIN_VALUE;
    private static long  lastGameTime  = Long.MIN_VALUE;
    private static float lastGamma     = Float.NaN;
    /**
     * -1 can never equal a computed nvFlags (0–3), so the first call after start or invalidate
     * always uploads.
     */
    private static int   lastNvFlags   = -1;   // night vision | conduit
    private static int   lastDimFlags  = -1;   // skyLight | ambient bits << 1

    private static final AtomicInteger skippedFrames = new AtomicInteger(0);
    private static final AtomicInteger uploadFrames  = new AtomicInteger(0);

    private LightMapMemoizer() {}

    /**
     * Check if the lightmap needs re-uploading this frame.
     *
     * @param gameTime       world game time
     * @param gamma          gamma slider value
     * @param hasNightVision night vision active
     * @param hasConduit     conduit power active
     * @param hasSkyLight    dimension has skylight
     * @param ambientBits    caller-encoded ambient brightness
     * @return true → upload needed; false → skip (use cached texture)
     */
    public static boolean isUploadNeeded(long gameTime, float gamma,
                                         boolean hasNightVision, boolean hasConduit,
                                         boolean hasSkyLight, int ambientBits) {
        // With memoization off every call uploads, and neither counter moves.
        if (!DorvevelEngineConfig.get().lightMapMemoize) return true;

        int nvFlags  = (hasNightVision ? 1 : 0) | (hasConduit ? 2 : 0);
        // The shift discards ambientBits' top bit, so values differing only in that bit compare
        // equal.
        int dimFlags = (hasSkyLight ? 1 : 0) | (ambientBits << 1);

        // Gamma is compared by raw bits, not ==, so a NaN matches the same NaN and 0.0 differs
        // from -0.0.
        if (gameTime == lastGameTime
                && Float.floatToRawIntBits(gamma) == Float.floatToRawIntBits(lastGamma)
                && nvFlags == lastNvFlags
                && dimFlags == lastDimFlags) {
            skippedFrames.getAndIncrement();
            return false;
        }

        lastGameTime = gameTime;
        lastGamma    = gamma;
        lastNvFlags  = nvFlags;
        lastDimFlags = dimFlags;
        lastHash     = ((long) nvFlags << 48) | ((long) dimFlags << 32)
                     | ((gameTime & 0xFFFF) << 16) | (Float.floatToRawIntBits(gamma) & 0xFFFF);
        uploadFrames.getAndIncrement();
        return true;
    }

    /** Force-invalidate the cached state. */
    public static void invalidate() {
        lastHash = lastGameTime = Long.MIN_VALUE;
        lastGamma = Float.NaN;
        lastNvFlags = lastDimFlags = -1;
    }

    // ── Stats ─────────────────────────────────────────────────────────────────
    public static int getSkippedFrames() { return skippedFrames.get(); }
    public static int getUploadFrames()  { return uploadFrames.get(); }
    public static float getSkipRatio() {
        int total = skippedFrames.get() + uploadFrames.get();
        // Returns 0 before any call instead of dividing by zero. For example, 90 skips and 10
        // uploads give 0.9.
        return total == 0 ? 0f : (float) skippedFrames.get() / total;
    }
}
