package com.dorvevel.engine.hud;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Entry point for the DorvevelEngine HUD overlay.
 *
 * Currently draws nothing.
 */
public final class DorvevelEngineHud {

    private DorvevelEngineHud() {}

    /**
     * Nothing is drawn whether or not the config and client are present; the two lookups are the
     * only work done per call.
     */
    public static void render(class_332 ctx, float tickDelta) {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        class_310 mc = class_310.method_1551();
        if (cfg != null && mc != null) {
            return;
        }
    }
}
