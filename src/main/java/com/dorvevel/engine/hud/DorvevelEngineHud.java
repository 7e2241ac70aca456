package com.dorvevel.engine.hud;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.perf.DorvevelEngineChunkOptimizer;
import com.dorvevel.engine.perf.DorvevelEngineDebugOverlay;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Entry point for the DorvevelEngine HUD overlay.
 *
 * Draws the debug overlay, which its own switch DorvevelEngineDebugOverlay.enabled gates.
 */
public final class DorvevelEngineHud {

    private DorvevelEngineHud() {}

    /**
     * Nothing is drawn while the config or the client is missing.
     */
    public static void render(class_332 ctx, float tickDelta) {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        class_310 mc = class_310.method_1551();
        if (cfg != null && mc != null) {
            DorvevelEngineDebugOverlay.INSTANCE.render(ctx, DorvevelEngineChunkOptimizer.INSTANCE);
        }
    }
}
