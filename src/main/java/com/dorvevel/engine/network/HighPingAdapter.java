package com.dorvevel.engine.network;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.util.Arrays;

/**
 * High-ping client-side adapter.
 * Dampens the partial tick value while a ping spike is active.
 */
public final class HighPingAdapter {

    private HighPingAdapter() {}

    // Rolling average ping tracking
    private static final int SAMPLES = 20;
    private static final long[] pingHistory = new long[SAMPLES];
    private static int head = 0;
    private static long rollingSum = 0;
    private static int recorded = 0;
    private static boolean spikeActive = false;

    /** Call when a ping/latency measurement is available. */
    public static void recordPing(long pingMs) {
        // The slot at head holds the oldest sample, or 0 until 20 pings have been recorded, so
        // subtracting it before the overwrite keeps rollingSum equal to the sum of all 20 slots.
        rollingSum -= pingHistory[head];
        pingHistory[head] = pingMs;
        rollingSum += pingMs;
        head = (head + 1) % SAMPLES;
        recorded = Math.min(SAMPLES, recorded + 1);

        // Divides by the pings recorded so far, up to 20, and the average already includes
        // pingMs, so a steady ping is never a spike.
        long avg = getAveragePing();
        // Spike = current ping is more than 3× rolling average
        spikeActive = (avg > 0) && (pingMs > avg * 3);
    }

    /**
     * Returns a dampened partialTick value to reduce visible stutter on high ping.
     * Only applies when the adapter is enabled and a spike is active.
     */
    public static float getPartialTickFactor(float raw) {
        if (!DorvevelEngineConfig.get().highPingAdapter) return raw;
        if (!spikeActive) return raw;
        // During spikes: scale the partial tick down
        return raw * 0.85f;
    }

    /** Returns true if we are in a ping spike state. */
    public static boolean isSpikeActive() { return spikeActive; }

    /** Returns the current rolling-average ping in ms. */
    public static long getAveragePing() { return recorded == 0 ? 0 : rollingSum / recorded; }

    public static void reset() {
        Arrays.fill(pingHistory, 0L);
        rollingSum  = 0;
        head        = 0;
        recorded    = 0;
        spikeActive = false;
    }
}
