package com.dorvevel.engine.perf;

/**
 * Lightweight profiler for DorvevelEngine sub-systems.
 * Uses a circular buffer of the last N sample points for a rolling average.
 * All methods are lock-free (single writer per instance expected).
 */
public final class DorvevelEngineProfiler {

    private static final int DEFAULT_SAMPLES = 200;

    private final String  name;
    private final long[]  samples;
    private int   head    = 0;
    private int   filled  = 0;
    private long  sum     = 0L;
    /**
     * MAX_VALUE marks "no sample yet"; getMinMs reports that as 0.
     */
    private long  minNs   = Long.MAX_VALUE;
    private long  maxNs   = 0L;

    public DorvevelEngineProfiler(String name) {
        this(name, DEFAULT_SAMPLES);
    }

    public DorvevelEngineProfiler(String name, int maxSamples) {
        this.name    = name;
        // maxSamples must be positive. 0 makes record fail on the first call, and a negative value
        // fails here.
        this.samples = new long[maxSamples];
    }

    /** Start measuring a section; returns the nanosecond timestamp. */
    public long start() {
        return System.nanoTime();
    }

    /** Record the elapsed time from a corresponding {@link #start()} call. */
    public void end(long startNs) {
        record(System.nanoTime() - startNs);
    }

    /** Record a raw elapsed nanosecond value directly. */
    public void record(long durationNs) {
        // Once the ring is full, head points at the oldest sample. It is subtracted before the
        // overwrite so sum always covers exactly the last `filled` samples.
        if (filled == samples.length) {
            sum -= samples[head];
        }
        samples[head] = durationNs;
        sum += durationNs;
        head = (head + 1) % samples.length;
        if (filled < samples.length) filled++;

        // Minimum and maximum are all-time since reset, not limited to the rolling window.
        if (durationNs < minNs) minNs = durationNs;
        if (durationNs > maxNs) maxNs = durationNs;
    }

    /** Rolling-average duration in milliseconds. */
    public float getAverageMs() {
        // Example: 60 samples summing 1.2e9 ns give 20.0 ms.
        return filled == 0 ? 0f : (sum / (float) filled) / 1_000_000f;
    }

    /** Rolling-average duration in microseconds. */
    public float getAverageUs() {
        return filled == 0 ? 0f : (sum / (float) filled) / 1_000f;
    }

    /** Minimum recorded duration in milliseconds (since last reset). */
    public float getMinMs() { return minNs == Long.MAX_VALUE ? 0f : minNs / 1_000_000f; }

    /** Maximum recorded duration in milliseconds (since last reset). */
    public float getMaxMs() { return maxNs / 1_000_000f; }

    /** Most recent raw nanosecond measurement. */
    public long getLastNs() { return filled == 0 ? 0 : samples[(head + samples.length - 1) % samples.length]; }

    /** Most recent raw millisecond measurement. */
    public float getLastMs() { return getLastNs() / 1_000_000f; }

    /** Total samples recorded so far (capped at buffer size). */
    public int getSampleCount() { return filled; }

    public String getName() { return name; }

    /** Reset all accumulated data. */
    public void reset() {
        // Old values stay in the array. Because filled = 0, they are never read, and record only
        // subtracts slots that it has rewritten since.
        head   = 0;
        filled = 0;
        sum    = 0L;
        minNs  = Long.MAX_VALUE;
        maxNs  = 0L;
    }

    @Override
    public String toString() {
        return String.format("DorvevelEngineProfiler[%s avg=%.2fms min=%.2fms max=%.2fms n=%d]",
                name, getAverageMs(), getMinMs(), getMaxMs(), filled);
    }
}
