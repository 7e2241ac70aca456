package com.dorvevel.engine.memory;

import com.dorvevel.engine.util.GpuTier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DorvevelEngine — CPU scheduling.
 *
 *  1. Render thread priority elevation: raises the calling render thread to
 *     priority 9 on desktop and 8 on Android so it is favoured over
 *     background threads by the scheduler.
 *
 *  2. big.LITTLE detection: ARM devices with 6+ CPU cores are reported as
 *     big.LITTLE.
 *
 *  3. Frame-time jitter reduction: exposes {@link #sleepUntil(long)} which
 *     sleeps for most of the wait and spins for the remainder to minimise OS
 *     timer granularity overshoot.
 */
public final class CpuScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/cpu");

    /** Priority for the main render thread. */
    private static final int RENDER_PRIORITY = GpuTier.isAndroid()
        ? 8
        : 9;

    /** True if this device is ARM with at least 6 cores (heuristic: big.LITTLE). */
    private static final boolean BIG_LITTLE;

    static {
        int cores = Runtime.getRuntime().availableProcessors();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // os.arch is lower-cased, so both "arm…" and "aarch64" names match; availableProcessors()
        // counts only the cores this JVM may use.
        BIG_LITTLE = cores >= 6 && (arch.contains("arm") || arch.contains("aarch64"));
        if (BIG_LITTLE) {
            LOGGER.info("[DorvevelEngine] big.LITTLE CPU detected ({} cores)", cores);
        }
    }

    private CpuScheduler() {}

    // ── 1. Thread priority ────────────────────────────────────────────────

    /**
     * Elevate the CURRENT thread to {@link #RENDER_PRIORITY}.
     * Must be called on the render thread.
     */
    public static void elevateRenderThread() {
        try {
            // The priority is only a scheduler hint and is capped at the thread group's maximum
            // priority.
            Thread.currentThread().setPriority(RENDER_PRIORITY);
            LOGGER.info("[DorvevelEngine] Render thread priority → {}", RENDER_PRIORITY);
        } catch (SecurityException e) {
            // Security policies may block priority changes
            LOGGER.warn("[DorvevelEngine] Could not elevate render thread: {}", e.getMessage());
        }
    }

    // ── 3. Frame-time jitter reduction ────────────────────────────────────

    /**
     * Sleep-then-spin until {@code targetNanos} (from {@link System#nanoTime()}).
     *
     * Pattern:
     *  - Thread.sleep for the whole milliseconds remaining minus a 500 µs budget.
     *  - Spin (Thread.onSpinWait) for the rest of the time.
     *
     * @param targetNanos absolute nanotime deadline
     */
    public static void sleepUntil(long targetNanos) {
        long remaining = targetNanos - System.nanoTime();
        if (remaining <= 0) return;

        // Sleep for most of the time
        long sleepMs = (remaining - 500_000L) / 1_000_000L; // leave 500 µs spin budget
        if (sleepMs > 0) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the method returns, possibly before the
                // deadline.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Spin for the remainder
        while (System.nanoTime() < targetNanos) {
            // The spin keeps a core busy until the deadline passes.
            Thread.onSpinWait();
        }
    }

    // ── Diagnostics ───────────────────────────────────────────────────────

    public static boolean isBigLittle()  { return BIG_LITTLE; }
}
