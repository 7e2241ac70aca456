package com.dorvevel.engine.pvp;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.perf.ParticleOptimizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_1297;

/**
 * PvP FPS booster.
 *
 * Combat mode: a fight's particle bursts pull the frame rate down sharply. When the smoothed FPS
 * falls below the FPS floor ({@value #FLOOR_RATIO} of the recent frame rate), combat mode starts
 * and lasts until {@value #COMBAT_HOLD_MS} ms after the last frame below the floor. While it lasts,
 * ParticleOptimizer caps particles at {@link #getActivePvpParticleCap()} and SmartParticleCuller
 * throttles crit, enchant and damage particles.
 *
 * Push constants: builds the per-entity block the Vulkan entity path pushes, and stands in for the
 * push on OpenGL, which has none.
 *
 * Render thread only.
 */
public final class PvpFpsBooster {

    /** The push-constant size every Vulkan device offers; VulkanEntityRenderer counts this per entity. */
    private static final int   PUSH_CONSTANT_BYTES = 128;
    /** Example: a recent frame rate of 120 gives a floor of 90. */
    private static final float FLOOR_RATIO         = 0.75f;
    /**
     * Weight of each frame in the recent frame rate. It follows slowly, so a sudden drop stays
     * under the floor for a while, and a lasting one becomes the new normal and ends combat mode.
     */
    private static final float RECENT_WEIGHT       = 0.005f;
    private static final long  COMBAT_HOLD_MS      = 3000;
    /** Particle cap in combat, never above the player's own particleMaxCount. */
    private static final int   PVP_PARTICLE_CAP    = 128;

    /** 0 until the first frame. */
    private static float   recentFps        = 0f;
    private static boolean combat           = false;
    private static long    lastBelowFloorMs = 0;

    /** Built by buildPushConstants. Bytes 0-63: model matrix; 64-127 stay zero. */
    private static final ByteBuffer BLOCK  =
            ByteBuffer.allocateDirect(PUSH_CONSTANT_BYTES).order(ByteOrder.nativeOrder());
    /** What the last OpenGL push handed on. */
    private static final ByteBuffer PUSHED =
            ByteBuffer.allocateDirect(PUSH_CONSTANT_BYTES).order(ByteOrder.nativeOrder());

    private PvpFpsBooster() {}

    public static void onFrameEnd(float smoothFps) {
        onFrameEnd(smoothFps, System.currentTimeMillis());
    }

    static void onFrameEnd(float smoothFps, long nowMs) {
        // A smoothed FPS of zero or less is no sample.
        if (smoothFps <= 0) return;
        if (recentFps <= 0) recentFps = smoothFps;

        if (smoothFps < getFpsFloor()) {
            combat = true;
            lastBelowFloorMs = nowMs;
        } else if (combat && nowMs - lastBelowFloorMs > COMBAT_HOLD_MS) {
            combat = false;
        }
        recentFps = recentFps * (1f - RECENT_WEIGHT) + smoothFps * RECENT_WEIGHT;
    }

    public static boolean isCombatActive() { return combat; }

    /** The frame rate below which combat mode starts; 0 before the first frame. */
    public static float getFpsFloor() { return recentFps * FLOOR_RATIO; }

    /** Example: particleMaxCount 500 gives 128, and 64 gives 64. */
    public static int getActivePvpParticleCap() {
        int budget = DorvevelEngineConfig.get().particleMaxCount;
        // The same fallback as ParticleOptimizer: zero or less counts as its default budget.
        return Math.min(PVP_PARTICLE_CAP, budget > 0 ? budget : ParticleOptimizer.DEFAULT_BUDGET);
    }

    /**
     * Fills the push-constant block for one entity: a column-major model matrix that moves to the
     * entity's position interpolated by partialTick (0 gives the previous tick's position, 1 the
     * current one). The returned buffer is reused by the next call.
     */
    public static ByteBuffer buildPushConstants(class_1297 entity, float partialTick) {
        float x = (float) (entity.field_6014 + (entity.method_23317() - entity.field_6014) * partialTick);
        float y = (float) (entity.field_6036 + (entity.method_23318() - entity.field_6036) * partialTick);
        float z = (float) (entity.field_5969 + (entity.method_23321() - entity.field_5969) * partialTick);
        float[] model = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            x, y, z, 1
        };
        for (int i = 0; i < model.length; i++) BLOCK.putFloat(i * 4, model[i]);
        return BLOCK;
    }

    /**
     * OpenGL has no push constants. This stands in for one the way Vulkan's push works: the
     * block's bytes are copied at the time of the call, so a later buildPushConstants does not
     * change what was pushed. It makes no GL call: it runs before every entity render, and a GL
     * call on a thread with no current context aborts the JVM, which no catch can stop.
     */
    public static void uploadOpenGlPushConstants() {
        PUSHED.put(0, BLOCK, 0, PUSH_CONSTANT_BYTES);
    }

    static ByteBuffer pushed() { return PUSHED; }
}
