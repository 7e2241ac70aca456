package com.dorvevel.engine.memory;

import com.dorvevel.engine.entity.EntityStackManager;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DorvevelEngine — Memory Budget Manager.
 *
 * Checks the Java heap at most every 500 ms and takes pre-emptive action
 * before the GC is forced to do a full pause:
 *
 *  • < 60%  heap: nothing
 *  • 60–75% heap: clear entity-stack hash table
 *  • 75–85% heap: flush lighting batcher
 *  • ≥ 85% heap: emergency — clear entity stacks, flush lighting,
 *               call System.gc() as a hint
 *
 * An emergency is triggered at most once per 10 seconds.
 */
public final class MemoryBudgetManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/memory");

    private static final MemoryMXBean MX = ManagementFactory.getMemoryMXBean();

    /** Last time we ran the budget check (ms). */
    private static long lastCheckMs = 0L;

    /** Time (ms) at which the current emergency state ends. */
    private static long emergencyEndMs = 0L;

    /** Whether an emergency flush happened within the last 10 s. */
    private static boolean inEmergency = false;

    /** Heap usage ratio of max, from the last check. */
    private static float heapRatio = 0f;

    private MemoryBudgetManager() {}

    // ── Tick ───────────────────────────────────────────────────────────────

    /**
     * Run the budget check; calls within 500 ms of the last check return at once.
     */
    public static void tick() {
        long now = System.currentTimeMillis();
        // lastCheckMs starts at 0, so the first call always runs the check.
        if (now - lastCheckMs < 500L) return;
        lastCheckMs = now;

        // End emergency state after 10 s
        if (inEmergency && now > emergencyEndMs) {
            // The emergency state is cleared before measuring, so a new emergency can start in the
            // same check.
            inEmergency = false;
            LOGGER.info("[DorvevelEngine] Memory emergency ended.");
        }

        MemoryUsage heap = MX.getHeapMemoryUsage();
        long max = heap.getMax();
        // getMax() returns -1 when the heap has no defined maximum; the check is then skipped and
        // heapRatio keeps its old value.
        if (max <= 0) return;

        // Example: 3.4 GB used of a 4 GB max gives 0.85, which triggers an emergency.
        heapRatio = (float) heap.getUsed() / max;

        // ── Emergency at 85% ─────────────────────────────────────────
        if (heapRatio >= 0.85f && !inEmergency) {
            // While an emergency is active, a ratio of 85% or more falls through to the 75% branch
            // and flushes lighting on each check.
            inEmergency = true;
            emergencyEndMs = now + 10_000L;
            LOGGER.warn("[DorvevelEngine] HEAP EMERGENCY ({}%) — clearing caches, calling GC",
                String.format("%.0f", heapRatio * 100));
            EntityStackManager.clear();
            LightingBatcher.flush();
            System.gc();
            // Returning here keeps the lower thresholds from repeating the same clearing.
            return;
        }

        // ── Warning at 75% ────────────────────────────────────────────
        if (heapRatio >= 0.75f) {
            LightingBatcher.flush();
            LOGGER.debug("[DorvevelEngine] Heap {}% — flushed lighting batcher",
                String.format("%.0f", heapRatio * 100));
            // Between 75% and 85% only lighting is flushed; entity stacks are left alone.
            return;
        }

        // ── Gentle nudge at 60% ────────────────────────────────────────
        if (heapRatio >= 0.60f) {
            EntityStackManager.clear();
            LOGGER.debug("[DorvevelEngine] Heap {}% — cleared entity stack hash",
                String.format("%.0f", heapRatio * 100));
        }
    }

    // ── API ────────────────────────────────────────────────────────────────

    /** @return heap usage ratio [0..1] (computed on last {@link #tick()}). */
    public static float getHeapUsageRatio()   { return heapRatio; }

    /** @return true while within 10 s of an emergency flush. */
    public static boolean isInEmergency()     { return inEmergency; }
}
