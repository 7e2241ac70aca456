package com.dorvevel.engine.perf;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.hud.FrameStats;

import net.minecraft.class_310;

/**
 * Automatically scales down rendering quality when FPS drops below a threshold,
 * then restores quality when FPS recovers.
 *
 * On FPS drop: lower particle cap, tighter entity render culling, shorter render distance.
 */
public final class DynamicFpsController {

    // Anti-spam: require N consecutive ticks below threshold before acting
    private static final int DEBOUNCE_LOW_SP     = 40;
    /**
     * Servers start degrading after 20 low ticks and single player after 40. Recovery always needs
     * 100 ticks at or above target, so restoring is slower than degrading.
     */
    private static final int DEBOUNCE_LOW_SVR    = 20;
    private static final int DEBOUNCE_HIGH       = 100;

    private static int  lowFpsTicks     = 0;
    private static int  highFpsTicks    = 0;
    private static boolean degraded     = false;

    // Saved originals for restore
    private static int  savedParticleCap    = -1;
    private static int  savedEntityCullDist = -1;
    private static int  savedRenderDist     = -1;
    private static boolean savedEntityCulling;

    private DynamicFpsController() {}

    public static void tick() {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (!cfg.dynamicFpsController) {
            // Turning the feature off while degraded puts the saved values back at once instead of
            // leaving the lowered settings in place.
            if (degraded) restore(cfg);
            return;
        }

        class_310 mc = class_310.method_1551();
        float fps = FrameStats.getSmoothFps();
        // A smoothed FPS of zero or less counts as no sample, and both counters stay as they are.
        if (fps <= 0) return; // no data yet

        int debounceLow = ServerFpsGuard.isServer() ? DEBOUNCE_LOW_SVR : DEBOUNCE_LOW_SP;

        if (fps < cfg.dynamicFpsLowThreshold) {
            highFpsTicks = 0;
            lowFpsTicks++;
            // The !degraded guard runs degrade once per episode. A second call would save the
            // already-lowered values as the originals.
            if (lowFpsTicks >= debounceLow && !degraded) {
                degrade(cfg, mc);
            }
        } else if (fps >= cfg.dynamicFpsTarget) {
            lowFpsTicks = 0;
            highFpsTicks++;
            if (highFpsTicks >= DEBOUNCE_HIGH && degraded) {
                restore(cfg);
            }
        } else {
            // In dead-zone between lowThreshold and target — reset both counters slowly
            lowFpsTicks  = Math.max(0, lowFpsTicks - 1);
            highFpsTicks = Math.max(0, highFpsTicks - 1);
        }
    }

    private static void degrade(DorvevelEngineConfig cfg, class_310 mc) {
        degraded = true;

        // Save current values
        savedParticleCap    = cfg.particleMaxCount;
        savedEntityCullDist = cfg.entityRenderCullDistance;
        savedEntityCulling  = cfg.entityRenderCulling;
        if (mc != null && mc.field_1690 != null) {
            // If either object is null, savedRenderDist stays -1, so the value is neither lowered
            // here nor restored later.
            savedRenderDist = mc.field_1690.method_42503().method_41753();
        }

        // Tighter particle cap
        cfg.particleMaxCount = Math.min(cfg.particleMaxCount, Math.max(32, cfg.particleMaxCount / 2));

        // Enable entity culling if not already, reduce distance
        cfg.entityRenderCulling = true;
        // Example: 48 becomes 32, 20 becomes the floor of 16, and 8 stays 8, never above the
        // player's own. The particle cap above works the same way: 500 becomes 250, 50 becomes 32,
        // and 16 stays 16.
        cfg.entityRenderCullDistance = Math.min(cfg.entityRenderCullDistance,
                Math.max(16, cfg.entityRenderCullDistance - 16));

        // Reduce render distance by 2 chunks (not below 4)
        if (mc != null && mc.field_1690 != null && savedRenderDist > 4) {
            // Example: saved 5 becomes 4. Saved values of 4 or less are left unchanged.
            int newDist = Math.max(4, savedRenderDist - 2);
            mc.field_1690.method_42503().method_41748(newDist);
        }
    }

    private static void restore(DorvevelEngineConfig cfg) {
        degraded = false;

        // -1 means nothing was saved, and that setting is left as it is.
        if (savedParticleCap >= 0)    cfg.particleMaxCount         = savedParticleCap;
        if (savedEntityCullDist >= 0) cfg.entityRenderCullDistance  = savedEntityCullDist;
        cfg.entityRenderCulling = savedEntityCulling;
        if (savedRenderDist >= 0) {
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1690 != null) {
                mc.field_1690.method_42503().method_41748(savedRenderDist);
            }
        }

        savedParticleCap    = -1;
        savedEntityCullDist = -1;
        savedRenderDist     = -1;
        // Clearing the counters means the next degrade needs a full debounce run again.
        highFpsTicks        = 0;
        lowFpsTicks         = 0;
    }

    public static boolean isDegraded() { return degraded; }
}
