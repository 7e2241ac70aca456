package com.dorvevel.engine.world;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the setting highRenderDistanceMode. While it is on, FrameTimeBudget holds chunk builds
 * to the per-tick budget (chunkBuildBudgetMs); this reports when that starts and stops.
 *
 * Called every client tick by ClientTickMixin, right after the budget is reset.
 */
public final class HighRenderDistanceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/highrd");

    /** The setting as seen on the previous tick. */
    private static boolean enabled = false;

    private HighRenderDistanceManager() {}

    public static void tick() {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (cfg.highRenderDistanceMode == enabled) return;
        enabled = cfg.highRenderDistanceMode;
        LOGGER.info(enabled
                ? "[DorvevelEngine/HighRD] High render distance mode on — chunk builds keep to {} ms per tick"
                : "[DorvevelEngine/HighRD] High render distance mode off ({} ms budget no longer enforced)",
                cfg.chunkBuildBudgetMs);
    }
}
