package com.dorvevel.engine.culling;

/**
 * OcclusionCuller — punto di aggancio per il culling per occlusione.
 * Al momento non esegue alcun test: ogni entità è considerata visibile.
 */
public final class OcclusionCuller {

    /**
     * Because isVisible always returns true, the occlusion step in DistanceCuller.shouldRender
     * never rejects an entity.
     */
    private OcclusionCuller() {}

    /**
     * Ritorna sempre true.
     */
    public static boolean isVisible(
            net.minecraft.class_1297 entity, double camX, double camY, double camZ) {
        // Fail-safe: mai false alarm su mob visibili.
        return true;
    }
}
