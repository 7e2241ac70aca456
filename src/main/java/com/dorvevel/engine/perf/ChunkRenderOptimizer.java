/*
 * Caps chunk rebuilds per tick. beginTick must run each tick: it zeroes the count, starts
 * FrameTimeBudget's tick and advances the LOD scheduler's counter. Each granted rebuild then takes
 * one of chunkRebuildPerTickLimit slots while frame budget remains.
 */
package com.dorvevel.engine.perf;

import com.dorvevel.engine.config.DorvevelEngineConfig;

public final class ChunkRenderOptimizer {
    private static int rebuildsThisTick = 0;

    private ChunkRenderOptimizer() {}

    public static void beginTick() {
        rebuildsThisTick = 0;
        FrameTimeBudget.beginTick();
        ChunkLodRebuildScheduler.tick();
    }

    public static boolean allowRebuildThisTick() {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (!cfg.chunkRenderOptimizer) return true;
        // The budget check comes before the counter, so a refusal for lack of budget consumes no
        // slot. A limit of zero or less refuses every rebuild once enabled.
        if (!FrameTimeBudget.hasBudget()) return false;
        if (rebuildsThisTick < cfg.chunkRebuildPerTickLimit) {
            rebuildsThisTick++;
            return true;
        }
        return false;
    }

    public static boolean allowRebuildForChunk(int chunkX, int chunkZ) {
        // The LOD check runs first, so a chunk the scheduler rejects does not use up one of
        // chunkRebuildPerTickLimit.
        if (!ChunkLodRebuildScheduler.allowRebuild(chunkX, chunkZ)) return false;
        return allowRebuildThisTick();
    }

    public static int getRebuildsThisTick() { return rebuildsThisTick; }
}
