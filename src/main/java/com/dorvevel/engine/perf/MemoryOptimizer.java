package com.dorvevel.engine.perf;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heap monitoring and GC-pressure helper.
 *
 * Periodically reads Runtime.freeMemory() and compares to maxMemory(). When the
 * heap usage exceeds the configured threshold, nudges the GC with System.gc()
 * and logs a debug message.
 */
public final class MemoryOptimizer {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/mem");

    private static int  tickCounter = 0;
    private static long lastGcHintMs = 0L;

    private MemoryOptimizer() {}

    public static void tick() {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (!cfg.memoryOptimizer) return;

        // Only check once every memoryCheckIntervalTicks ticks.
        tickCounter++;
        // With an interval of 20, the heap is read on every 20th call. An interval of 1 or less
        // reads it on every call.
        if (tickCounter < cfg.memoryCheckIntervalTicks) return;
        tickCounter = 0;

        Runtime rt       = Runtime.getRuntime();
        long  maxMem     = rt.maxMemory();
        long  totalMem   = rt.totalMemory();
        long  freeMem    = rt.freeMemory();
        long  usedMem    = totalMem - freeMem;
        // Usage is measured against the maximum heap, not the current total, since the heap can
        // grow up to maxMemory. Example: 3 GB used of 4 GB max gives 0.75. The ratio is 0 when
        // maxMemory is not positive.
        float ratio      = maxMem > 0 ? (float) usedMem / (float) maxMem : 0f;

        if (ratio >= cfg.memoryGcThreshold) {
            // Rate-limit GC hints to once per 10 s
            long now = System.currentTimeMillis();
            // lastGcHintMs starts at 0, so the first time the threshold is crossed always hints.
            if (now - lastGcHintMs > 10_000) {
                lastGcHintMs = now;
                LOG.debug("[DorvevelEngine] Heap {}% — suggesting GC", (int)(ratio * 100));
                System.gc();
            }
        }
    }

    /** Returns the current heap usage as a 0–1 fraction. */
    public static float getHeapRatio() {
        Runtime rt   = Runtime.getRuntime();
        long   maxM  = rt.maxMemory();
        if (maxM <= 0) return 0f;
        return (float)(rt.totalMemory() - rt.freeMemory()) / (float) maxM;
    }
}
