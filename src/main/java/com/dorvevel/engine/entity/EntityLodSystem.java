package com.dorvevel.engine.entity;

import com.dorvevel.engine.config.DorvevelEngineConfig;

/**
 * EntityLodSystem — livelli di dettaglio delle entità in base alla distanza.
 *  - shouldSkipOuterLayers() mai applicato ai Player
 *  - isPixelTooSmall() per layer culling in base all'altezza proiettata
 */
public final class EntityLodSystem {

    public enum LodTier { FULL, HIGH, MEDIUM, LOW, MINIMAL }

    private static final float MIN_PIXEL_HEIGHT = 3.0f;
    // Scala di proiezione: metà dei 1080 pixel verticali, mezzo FOV di 35 gradi
    private static final float PROJ_SCALE = (1080f / 2f) / (float)Math.tan(Math.toRadians(35.0));

    private EntityLodSystem() {}

    public static LodTier getTier(net.minecraft.class_1297 entity, double squaredDistance) {
        if (!DorvevelEngineConfig.get().entityLod) return LodTier.FULL;

        // Player sempre LOD FULL; i mob ostili hanno soglie 1.5x più lontane
        if (entity instanceof net.minecraft.class_1657) return LodTier.FULL;

        double multiplier = (entity instanceof net.minecraft.class_1588) ? 1.5 : 1.0;
        // Dividing the squared distance by the multiplier squared scales the distance by 1/1.5. A
        // class_1588 at 60 blocks is tested as if at 40.
        double d = squaredDistance / (multiplier * multiplier);

        // A lodDist below 32 is raised to 32.
        int lodDist = DorvevelEngineConfig.get().lodDistance;
        // distanza base minima 32
        double base = (double) Math.max(lodDist, 32);

        // With base 32: FULL under 32, HIGH under 48, MEDIUM under 64, LOW under 96, otherwise
        // MINIMAL. A distance exactly on a boundary falls to the next tier.
        if (d < base * base)                             return LodTier.FULL;
        if (d < (base * 1.5) * (base * 1.5))             return LodTier.HIGH;
        if (d < (base * 2.0) * (base * 2.0))             return LodTier.MEDIUM;
        if (d < (base * 3.0) * (base * 3.0))             return LodTier.LOW;
        return LodTier.MINIMAL;
    }

    /**
     * True se i layer esterni possono essere saltati: mai per i Player,
     * mai con layer culling disabilitato, altrimenti per ogni tier diverso da FULL.
     */
    public static boolean shouldSkipOuterLayers(net.minecraft.class_1297 entity, LodTier tier) {
        // Player MAI
        if (entity instanceof net.minecraft.class_1657) return false;
        // IMPORTANTE: se LOD layer culling è disabilitato, non saltare mai i layer.
        if (!DorvevelEngineConfig.get().entityLodLayerCulling) return false;
        // This is every tier except FULL.
        return tier == LodTier.HIGH || tier == LodTier.MEDIUM
                || tier == LodTier.LOW  || tier == LodTier.MINIMAL;
    }

    /**
     * True se l'altezza proiettata dell'entità è sotto MIN_PIXEL_HEIGHT pixel.
     * Sotto i 16 blocchi di distanza ritorna sempre false.
     */
    public static boolean isPixelTooSmall(float entityHeightBlocks, double squaredDistance) {
        if (!DorvevelEngineConfig.get().entityLodLayerCulling) return false;
        try {
            double dist = Math.sqrt(squaredDistance);
            // This also keeps the division below away from zero or tiny distances.
            if (dist < 16.0) return false;
            float projHeight = entityHeightBlocks * PROJ_SCALE / (float) dist;
            return projHeight < MIN_PIXEL_HEIGHT;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean shouldSkipMinimal(net.minecraft.class_1297 entity) {
        // True only for class_1429 instances that are not class_1588.
        if (entity instanceof net.minecraft.class_1588) return false;
        if (!(entity instanceof net.minecraft.class_1429)) return false;
        return true;
    }

    public static float toDetailFloat(LodTier tier) {
        return switch (tier) {
            case FULL    -> 1.0f;
            case HIGH    -> 0.85f;
            case MEDIUM  -> 0.65f;
            case LOW     -> 0.40f;
            case MINIMAL -> 0.15f;
        };
    }
}
