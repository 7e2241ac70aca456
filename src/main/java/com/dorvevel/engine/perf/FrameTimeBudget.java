package com.dorvevel.engine.perf;

import com.dorvevel.engine.config.DorvevelEngineConfig;

/**
 * Frame-time budget enforcer for the high-render-distance engine.
 *
 * This module provides a per-tick elapsed measurement that callers can
 * check before expensive work. It is intentionally light — call
 * {@link #beginTick()} at the top of a tick and {@link #hasBudget()} before
 * each enqueue. The budget is set by config but capped at 6 ms while
 * connected to a server.
 */
public final class FrameTimeBudget {

    /** Hard ceiling on per-tick chunk-build budget while connected to a server. */
    private static final double SERVER_BUDGET_MS = 6.0;

    private static long tickStartNs = 0;
    /**
     * The 8 ms default applies until the first beginTick().
     */
    private static long budgetNs    = 8_000_000L;

    private FrameTimeBudget() {}

    /** Call once at the top of each render frame / tick. */
    public static void beginTick() {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        double budgetMs = ServerFpsGuard.isServer()
            ? Math.min(cfg.chunkBuildBudgetMs, SERVER_BUDGET_MS)
            : cfg.chunkBuildBudgetMs;
        // Example: 8.5 ms becomes 8_500_000 ns. On a server, a configured 10 ms is cut to 6 ms.
        budgetNs = (long) (budgetMs * 1_000_000.0);
        tickStartNs = System.nanoTime();
    }

    /** True if there’s still budget left this frame/tick. */
    public static boolean hasBudget() {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        // With both off, the budget is never enforced, whatever beginTick() measured.
        if (!cfg.highRenderDistanceMode && !ServerFpsGuard.isServer()) {
            // Engine off: never impose extra budget on the core path.
            return true;
        }
        // Subtracting nanoTime readings, rather than comparing them directly, keeps this correct
        // across numeric wraparound.
        return (System.nanoTime() - tickStartNs) < budgetNs;
    }

    /** Elapsed ms since beginTick(). */
    public static float elapsedMs() {
        return (System.nanoTime() - tickStartNs) / 1_000_000f;
    }

    /** Configured per-tick budget in ms. */
    public static double getBudgetMs() {
        return DorvevelEngineConfig.get().chunkBuildBudgetMs;
    }
}
