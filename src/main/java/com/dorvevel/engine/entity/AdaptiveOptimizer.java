/*
 * Chooses one of three modes from an exponentially smoothed frame time and the heap usage ratio,
 * rechecked at most every 500 ms. On each mode change it sets the entity stack group radius to
 * 1.5, 2.0 or 3.0, and entering BOOST raises the calling thread's priority. onFrameEnd is the only
 * writer of the static state. getEffectiveBudget scales the hardware profile's entity budget by
 * the current mode.
 */
package com.dorvevel.engine.entity;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.memory.MemoryBudgetManager;

/**
 * AdaptiveOptimizer — controller ottimizzatore adattivo in tempo reale,
 * basato su frame time medio e uso dell'heap.
 */
public final class AdaptiveOptimizer {

    private AdaptiveOptimizer() {}

    public enum Mode { NORMAL, BOOST, THERMAL_SAFE }

    private static Mode     currentMode    = Mode.NORMAL;
    private static long     lastCheckMs    = 0;
    private static float    smoothFrameMs  = 16.6f;
    private static int      priorityBeforeBoost = Thread.NORM_PRIORITY;

    public static void onFrameEnd(long frameNanos, int visibleEntityCount) {
        if (!DorvevelEngineConfig.get().adaptiveOptimizer) {
            // Turning the option off returns to NORMAL, with its group radius and thread priority.
            if (currentMode != Mode.NORMAL) EntityStackManager.setGroupRadius(1.5f);
            // endBoost runs before currentMode is reset because it only restores priority while
            // the mode is still BOOST.
            endBoost();
            currentMode = Mode.NORMAL;
            return;
        }

        float frameMs = frameNanos / 1_000_000f;
        // Each frame weighs 5%: a smoothed 16.6 ms followed by a 50 ms frame gives 15.77 + 2.5 =
        // 18.27 ms.
        smoothFrameMs = smoothFrameMs * 0.95f + frameMs * 0.05f;

        long now = System.currentTimeMillis();
        // Smoothing still runs every frame; only the mode decision is throttled.
        if (now - lastCheckMs < 500) return;
        lastCheckMs = now;

        float heapRatio = MemoryBudgetManager.getHeapUsageRatio();

        // Slow frames or high heap take precedence. Anything between the BOOST and THERMAL_SAFE
        // thresholds, such as 30 ms or a heap ratio of 0.8, falls to NORMAL.
        if (smoothFrameMs > 50f || heapRatio > 0.85f) {
            if (currentMode != Mode.THERMAL_SAFE) {
                // Same order as above: priority is restored while currentMode still reads BOOST.
                endBoost();
                currentMode = Mode.THERMAL_SAFE;
                EntityStackManager.setGroupRadius(3.0f);
            }
        } else if (smoothFrameMs < 20f && heapRatio < 0.75f) {
            if (currentMode != Mode.BOOST) {
                currentMode = Mode.BOOST;
                EntityStackManager.setGroupRadius(2.0f);
                try {
                    int cur = Thread.currentThread().getPriority();
                    // Each entry into BOOST raises the calling thread's priority by one, capped at
                    // MAX_PRIORITY. endBoost gives back the priority it had before.
                    priorityBeforeBoost = cur;
                    Thread.currentThread().setPriority(Math.min(Thread.MAX_PRIORITY, cur + 1));
                } catch (SecurityException ignored) {}
            }
        } else {
            if (currentMode != Mode.NORMAL) {
                endBoost();
                currentMode = Mode.NORMAL;
                EntityStackManager.setGroupRadius(1.5f);
            }
        }
    }

    private static void endBoost() {
        if (currentMode != Mode.BOOST) return;
        try {
            Thread.currentThread().setPriority(priorityBeforeBoost);
        } catch (SecurityException ignored) {}
    }

    public static int getEffectiveBudget() {
        int base = DorvevelEngineConfig.get().hardwareProfile.entityBudget;
        return switch (currentMode) {
            case NORMAL      -> base;
            case BOOST       -> (int)(base * 2.0);
            // A base budget of 500 becomes 1000 in BOOST and 300 in THERMAL_SAFE.
            case THERMAL_SAFE -> (int)(base * 0.6);
        };
    }

    public static Mode  getMode()          { return currentMode; }
    public static float getSmoothFrameMs() { return smoothFrameMs; }
}
