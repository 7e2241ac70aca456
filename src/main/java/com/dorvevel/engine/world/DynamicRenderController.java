package com.dorvevel.engine.world;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.perf.DynamicFpsController;

import net.minecraft.class_310;
import net.minecraft.class_7172;

/**
 * Dynamic render distance: steps the view distance down one chunk while FPS stays under the
 * "FPS Floor (degrade at)" setting (dynamicFpsLowThreshold) and back up toward the player's own
 * distance once FPS reaches "FPS Target (recover)" (dynamicFpsTarget).
 *
 * Driven by the setting dynamicRenderDistance. Called every frame by GameRendererMixin with the
 * smoothed FPS; at most one step is taken every {@value #STEP_INTERVAL_MS} ms. Render thread only.
 */
public final class DynamicRenderController {

    private static final long STEP_INTERVAL_MS = 2000;
    /** Never stepped below this, the same floor DynamicFpsController uses. */
    private static final int  MIN_RENDER_DIST  = 4;

    /** The player's view distance before the first step down; -1 while nothing is lowered. */
    private static int  savedRenderDist = -1;
    private static long lastStepMs      = 0;

    private DynamicRenderController() {}

    public static void onFrameEnd(float smoothFps) {
        onFrameEnd(smoothFps, System.currentTimeMillis());
    }

    static void onFrameEnd(float smoothFps, long nowMs) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690 == null) return;
        class_7172<Integer> viewDistance = mc.field_1690.method_42503();
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();

        if (!cfg.dynamicRenderDistance) {
            // Turning the option off puts the player's distance back at once.
            if (savedRenderDist > 0) viewDistance.method_41748(savedRenderDist);
            savedRenderDist = -1;
            return;
        }
        // The join smoother and DynamicFpsController save and restore the same option; stepping
        // while either holds a lowered value would make its restore put back a wrong one.
        if (smoothFps <= 0 || WorldJoinSmoother.isActive() || DynamicFpsController.isDegraded()) return;
        if (nowMs - lastStepMs < STEP_INTERVAL_MS) return;

        int current = viewDistance.method_41753();
        if (smoothFps < cfg.dynamicFpsLowThreshold && current > MIN_RENDER_DIST) {
            if (savedRenderDist < 0) savedRenderDist = current;
            viewDistance.method_41748(current - 1);
            lastStepMs = nowMs;
        } else if (savedRenderDist > 0 && smoothFps >= cfg.dynamicFpsTarget) {
            // Raised only up to the saved distance. A player who set a distance at or above it in
            // the meantime keeps that one, and the saved value is dropped.
            if (current < savedRenderDist) {
                viewDistance.method_41748(current + 1);
                lastStepMs = nowMs;
            }
            if (current + 1 >= savedRenderDist) savedRenderDist = -1;
        }
    }
}
