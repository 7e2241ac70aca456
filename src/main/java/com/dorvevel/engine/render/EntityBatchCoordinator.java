package com.dorvevel.engine.render;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import net.minecraft.class_1297;

/**
 * Entity Batch Coordinator.
 *
 * Counts the frame's entities by their Java class.
 *
 * How it works:
 *   1. EntityBatchCoordinator.beginFrame() — reset counts
 *   2. For each entity: EntityBatchCoordinator.recordEntity(entity)
 *   3. EntityBatchCoordinator.classBatchSize(entity) tells callers
 *      how many entities of the same class were recorded this frame
 */
public final class EntityBatchCoordinator {

    /**
     * Keyed by runtime class, so a subclass is counted separately from its parent type.
     */
    private static final Object2IntOpenHashMap<Class<?>> CLASS_COUNTS = new Object2IntOpenHashMap<>(32);
    private static int totalEntities = 0;

    private EntityBatchCoordinator() {}

    /**
     * Must run once per frame before recording; otherwise counts carry over from earlier frames.
     */
    public static void beginFrame() {
        CLASS_COUNTS.clear();
        totalEntities = 0;
    }

    public static void recordEntity(class_1297 entity) {
        // With batching off nothing is recorded, so classBatchSize returns 0 for every entity.
        if (!DorvevelEngineConfig.get().entityBatching) return;
        CLASS_COUNTS.addTo(entity.getClass(), 1);
        totalEntities++;
    }

    /** Number of entities of the same class recorded this frame. */
    public static int classBatchSize(class_1297 entity) {
        return CLASS_COUNTS.getOrDefault(entity.getClass(), 0);
    }

    public static int getTotalEntities() { return totalEntities; }
    public static int getClassCount() { return CLASS_COUNTS.size(); }
}
