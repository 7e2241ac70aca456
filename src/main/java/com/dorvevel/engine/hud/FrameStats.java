package com.dorvevel.engine.hud;

/**
 * Rolling frame-timing sampler.
 *
 * Tracks the last {@value #HISTORY} frame durations in a ring buffer
 * and exposes:
 *   - smoothFps  — exponentially-smoothed FPS (for debug display)
 *   - stability  — fraction of frames within ±15% of mean (0–1)
 *   - isSpike    — true if a frame time exceeds 2× rolling average
 *
 * Call {@link #onFrameEnd()} once per frame.
 */
public final class FrameStats {

    private static final int   HISTORY = 40;

    private static final float[] frameTimesMs = new float[HISTORY];
    private static int           head         = 0;
    private static float         smoothFps    = 60f;
    /**
     * Starts at class load, so the first recorded frame also includes any time before the first
     * onFrameEnd call.
     */
    private static long          lastFrameNs  = System.nanoTime();

    private FrameStats() {}

    // ── Frame tick ─────────────────────────────────────────────────────────
    public static void onFrameEnd() {
        long now = System.nanoTime();
        // Nanoseconds to milliseconds, e.g. 16_666_667 ns gives 16.67 ms.
        float ms = (now - lastFrameNs) / 1_000_000f;
        lastFrameNs = now;

        frameTimesMs[head] = ms;
        // head always names the slot the next sample overwrites, which is also the oldest sample.
        head = (head + 1) % HISTORY;

        // A zero-length interval would divide by zero, so it counts as 60 FPS.
        float instantFps = ms > 0 ? 1000f / ms : 60f;
        // Weight 0.1 per frame: from 60 FPS, one 30 FPS frame moves the value to 57.
        smoothFps = smoothFps * 0.9f + instantFps * 0.1f;
    }

    // ── Getters ────────────────────────────────────────────────────────────
    public static float getSmoothFps() { return smoothFps; }

    /**
     * Stability: fraction of the rolling window where each frame time
     * is within ±15% of the rolling average.
     *
     * @return 0.0 (unstable)–1.0 (perfectly smooth)
     */
    public static float getStability() {
        float sum = 0f;
        for (float f : frameTimesMs) sum += f;
        // Always divides by the full window, so slots not yet written count as 0 ms.
        float avg = sum / HISTORY;
        // An all-zero window, before any frame, reports full stability and avoids dividing by
        // zero.
        if (avg <= 0f) return 1f;

        int stable = 0;
        for (float f : frameTimesMs) {
            if (Math.abs(f - avg) / avg < 0.15f) stable++;
        }
        return (float) stable / HISTORY;
    }

    public static float[] getFrameTimes() {
        // Returns a copy in chronological order (oldest → newest)
        float[] out = new float[HISTORY];
        for (int i = 0; i < HISTORY; i++)
            out[i] = frameTimesMs[(head + i) % HISTORY];
        return out;
    }

    public static float getLastFrameMs() {
        // Adding HISTORY keeps the index non-negative when head is 0, giving slot 39.
        return frameTimesMs[(head - 1 + HISTORY) % HISTORY];
    }

    /**
     * The window may already hold this frame, in which case ms is part of the average it is tested
     * against.
     */
    public static boolean isSpike(float ms) {
        // A spike is when this frame took 2× longer than the rolling average
        float[] ft = getFrameTimes();
        float sum = 0f;
        for (float f : ft) sum += f;
        return ms > (sum / HISTORY) * 2f;
    }
}
