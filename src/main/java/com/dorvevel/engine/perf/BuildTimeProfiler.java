package com.dorvevel.engine.perf;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks chunk build / rebuild counts per second using a circular time window.
 * All reads are approximate (lock-free).
 */
public final class BuildTimeProfiler {

    public static final BuildTimeProfiler INSTANCE = new BuildTimeProfiler();

    // ── rolling bucket window ─────────────────────────────────────────────────
    private static final int BUCKETS = 10; // 1 s each = 10 s history
    private final AtomicLong totalBuilds   = new AtomicLong();
    private final AtomicLong totalNs       = new AtomicLong();

    /**
     * Plain slots without atomics; counts are exact only with a single writer thread.
     */
    private final int[]  bucketBuilds = new int[BUCKETS];
    private final long[] bucketNs     = new long[BUCKETS];
    private volatile int  currentBucket = 0;
    private volatile long bucketStart   = System.currentTimeMillis();

    private BuildTimeProfiler() {}

    /** Call once per chunk build / rebuild, passing nanoseconds elapsed. */
    public void recordBuild(long durationNs) {
        long now = System.currentTimeMillis();
        rotateBucketIfNeeded(now);
        // Buckets only rotate inside recordBuild. With no builds, getBuildsLastSecond keeps
        // returning the last completed bucket, however old it is.
        bucketBuilds[currentBucket]++;
        bucketNs[currentBucket]     += durationNs;
        totalBuilds.incrementAndGet();
        totalNs.addAndGet(durationNs);
    }

    /** Builds recorded in the previous (last completed) bucket. */
    public int getBuildsLastSecond() {
        // Wraps backwards, e.g. currentBucket 0 gives (0 + 9) % 10 = 9.
        int prev = (currentBucket + BUCKETS - 1) % BUCKETS;
        return bucketBuilds[prev];
    }

    /** Average single-build duration over all buckets in the window (ms). */
    public float getAverageBuildMs() {
        long builds = 0, ns = 0;
        for (int i = 0; i < BUCKETS; i++) {
            builds += bucketBuilds[i];
            ns     += bucketNs[i];
        }
        // Covers the whole window, including the partial current bucket. Example: 300 builds
        // totalling 1.5e9 ns gives 5.0 ms.
        return builds == 0 ? 0f : (ns / (float) builds) / 1_000_000f;
    }

    /** Lifetime total. */
    public long getTotalBuilds() { return totalBuilds.get(); }

    /** Lifetime average (ms). */
    public float getLifetimeAverageBuildMs() {
        long tb = totalBuilds.get();
        return tb == 0 ? 0f : (totalNs.get() / (float) tb) / 1_000_000f;
    }

    /** True if we're in a rebuild storm (> 150/s). */
    public boolean isStorm() { return getBuildsLastSecond() > 150; }

    /**
     * currentBucket and bucketStart are left as they are, so the ring keeps its position.
     */
    public void reset() {
        totalBuilds.set(0);
        totalNs.set(0);
        java.util.Arrays.fill(bucketBuilds, 0);
        java.util.Arrays.fill(bucketNs, 0L);
    }

    // ── internal ──────────────────────────────────────────────────────────────

    private void rotateBucketIfNeeded(long nowMs) {
        // Advances one bucket per whole second passed, at most the whole ring, so after a gap of
        // several seconds the skipped buckets are cleared too.
        if (nowMs - bucketStart >= 1000L) {
            long steps    = Math.min((nowMs - bucketStart) / 1000L, BUCKETS);
            bucketStart   = nowMs;
            for (long i = 0; i < steps; i++) {
                currentBucket = (currentBucket + 1) % BUCKETS;
                // clear the new bucket for reuse
                bucketBuilds[currentBucket] = 0;
                bucketNs[currentBucket]     = 0;
            }
        }
    }
}
