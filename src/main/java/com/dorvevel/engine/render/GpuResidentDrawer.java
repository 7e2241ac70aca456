package com.dorvevel.engine.render;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1297;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-class instance counting with detail reduction.
 *
 * What it does:
 *   1. Tracks entity_class → count of entities submitted this frame.
 *   2. If count > INSTANCE_THRESHOLD, each further entity gets a reduced detail multiplier.
 *   3. endFrame() records how many draw calls batching would save.
 */
public final class GpuResidentDrawer {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/instancing");

    // Minimum same-class entity count before we consider instancing beneficial
    private static final int INSTANCE_THRESHOLD = 8;

    // Lowest detail multiplier handed out to instanced entities
    private static final float MIN_INSTANCE_DETAIL = 0.5f;

    // Per-frame tracking: class → entity count this frame
    private static final Object2IntOpenHashMap<Class<?>> classCounts = new Object2IntOpenHashMap<>(64);
    private static final AtomicInteger totalInstanced    = new AtomicInteger(0);
    private static final AtomicInteger drawCallsSaved    = new AtomicInteger(0);

    private GpuResidentDrawer() {}

    /** Call at beginning of each frame's entity pass. */
    public static void beginFrame() {
        // Counts are per frame; without this reset, detail would keep falling across frames.
        classCounts.clear();
        totalInstanced.set(0);
        drawCallsSaved.set(0);
    }

    /** Call at end of each frame's entity pass. */
    public static void endFrame() {
        int saved = 0;
        for (int count : classCounts.values()) {
            if (count > INSTANCE_THRESHOLD) {
                // Only classes above the threshold count: 9 entities of one class save 8 calls,
                // and 8 entities save none.
                saved += count - 1; // N entities of same class → 1 batched call instead of N
            }
        }
        drawCallsSaved.set(saved);
    }

    /**
     * Submit an entity for instance coalescing.
     * Returns a detail multiplier: 1.0 for the first N instances of a class,
     * lower for subsequent ones.
     */
    public static float submitAndGetDetail(class_1297 entity, double distSq) {
        // With instancing off nothing is counted, so endFrame reports zero saved calls.
        if (!DorvevelEngineConfig.get().gpuInstancing) return 1.0f;

        Class<?> cls = entity.getClass();
        // The count includes this entity, so the 9th entity of a class is the first above the
        // threshold.
        int count = classCounts.getOrDefault(cls, 0) + 1;
        classCounts.put(cls, count);

        // Detail drops 0.02 per entity beyond 8. The 9th gets 0.98 and the 20th 0.76; from the
        // 33rd on it stays at 0.5.
        if (count > INSTANCE_THRESHOLD) {
            totalInstanced.incrementAndGet();
            // Beyond threshold: progressively reduce detail to simulate instancing
            return Math.max(MIN_INSTANCE_DETAIL, 1.0f - (count - INSTANCE_THRESHOLD) * 0.02f);
        }
        return 1.0f;
    }

    // ── Read API ─────────────────────────────────────────────────────────────
    public static int getTotalInstanced() { return totalInstanced.get(); }
    public static int getDrawCallsSaved() { return drawCallsSaved.get(); }
    public static int getGroupCount()     { return classCounts.size(); }
}
