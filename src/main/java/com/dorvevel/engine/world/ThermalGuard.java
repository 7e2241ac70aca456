package com.dorvevel.engine.world;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thermal guard: caps the frame rate while frames stay slow, so a device that is heating up gets
 * less work, and lifts the cap once frames are fast again.
 *
 * Fed once per frame by GameRendererMixin with the world render time in milliseconds. The mixin
 * applies {@link #getFrameCap()} to the max-FPS option: a positive value caps it, a negative
 * value restores it toward dynamicFpsTarget, 0 leaves it alone.
 *
 * Driven by the settings thermalGuard, thermalThresholdMs ("Throttle at (ms/frame)") and
 * thermalCapFps ("Throttle FPS Cap"). Render thread only.
 */
public final class ThermalGuard {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/thermal");

    /** Weight of each frame in the smoothed frame time, so one slow frame does not throttle. */
    private static final float SMOOTHING = 0.05f;
    /**
     * The throttle is lifted only once the smoothed time falls below this share of the threshold,
     * so it does not switch on and off around the threshold. Example: 50 ms lifts below 40 ms.
     */
    private static final float RELEASE_RATIO = 0.8f;

    private static float   smoothFrameMs   = 0f;
    private static boolean throttled       = false;
    /** Set when the throttle is lifted; the next getFrameCap() consumes it. */
    private static boolean restorePending  = false;

    private ThermalGuard() {}

    public static void onFrameEnd(float frameMs) {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (!cfg.thermalGuard) {
            // Turning the guard off while throttled lifts the cap at once instead of leaving the
            // lowered max FPS in place.
            if (throttled) {
                release();
                LOGGER.info("[DorvevelEngine/Thermal] Guard turned off — cap lifted");
            }
            smoothFrameMs = 0f;
            return;
        }

        // Example: from 20 ms, one 100 ms frame lifts the average to 24 ms.
        smoothFrameMs = smoothFrameMs * (1f - SMOOTHING) + frameMs * SMOOTHING;

        if (!throttled && smoothFrameMs > cfg.thermalThresholdMs) {
            throttled = true;
            // A restore not yet handed out is dropped: the cap replaces it.
            restorePending = false;
            LOGGER.info("[DorvevelEngine/Thermal] Frames at {} ms (limit {} ms) — capping at {} fps",
                    Math.round(smoothFrameMs), cfg.thermalThresholdMs, cfg.thermalCapFps);
        } else if (throttled && smoothFrameMs < cfg.thermalThresholdMs * RELEASE_RATIO) {
            release();
            LOGGER.info("[DorvevelEngine/Thermal] Frames back to {} ms — cap lifted", Math.round(smoothFrameMs));
        }
    }

    private static void release() {
        throttled = false;
        restorePending = true;
    }

    /**
     * The cap while throttled; -1 once after the throttle is lifted, so the max-FPS option is
     * restored a single time and not rewritten every frame; otherwise 0.
     */
    public static int getFrameCap() {
        if (throttled) return DorvevelEngineConfig.get().thermalCapFps;
        if (restorePending) {
            restorePending = false;
            return -1;
        }
        return 0;
    }

    public static boolean isThrottleActive() { return throttled; }
}
