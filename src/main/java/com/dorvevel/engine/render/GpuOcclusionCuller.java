package com.dorvevel.engine.render;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Occlusion culling via a CPU-side height column test (single-level Hi-Z analog).
 *
 *   ✓ Build a coarse height map from the world surface heightmap (one pass per 4 frames)
 *   ✓ Per entity: check if it is below the terrain surface column
 *     → if fully below, skip
 *   ✓ O(1) per entity
 */
public final class GpuOcclusionCuller {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/occlusion");

    // Coarse height map: 32 columns along X covering 64 blocks centred on the camera
    private static final int HM_WIDTH = 32;
    /**
     * Marks an unsampled column; isEntityVisible treats such a column as visible.
     */
    private static final int HM_HEIGHT_UNSET = -9999;
    private static final int[] heightMap = new int[HM_WIDTH];
    private static boolean heightMapReady = false;
    // Block Z of the line every column was sampled on
    private static int heightMapZ = 0;
    private static int buildFrameCounter = 0;

    // Entities closer than this (squared distance) are never culled
    private static final double MIN_DIST_SQ = 8.0 * 8.0;

    private GpuOcclusionCuller() {}

    /**
     * Rebuilds the height map. Uses Minecraft's world surface heightmap to find top Y per column.
     * Only every 4th call does the actual rebuild.
     */
    public static void buildHeightMap() {
        if (!DorvevelEngineConfig.get().gpuOcclusionCulling) return;
        buildFrameCounter++;
        // Only the fourth call samples the world; the other three keep the last sampled map.
        if (buildFrameCounter < 4) return;
        buildFrameCounter = 0;

        class_310 mc = class_310.method_1551();
        // The counter is already reset here, so after an early return the next sample waits
        // another four calls.
        if (mc == null || mc.field_1687 == null || mc.field_1773 == null) return;

        var player = mc.field_1724;
        if (player == null) return;

        try {
            class_4184 cam = mc.field_1773.method_19418();
            if (cam == null) return;
            double camX = cam.method_19326().field_1352;
            double camZ = cam.method_19326().field_1350;
            // 64 blocks over 32 columns gives 2 blocks per column, starting at camX - 32 and
            // ending at camX + 30.
            double span = HM_WIDTH * 2.0; // 2-block resolution
            double step = span / HM_WIDTH;
            heightMapZ = (int) Math.floor(camZ);
            for (int i = 0; i < HM_WIDTH; i++) {
                // Math.floor picks the block that holds the point, so -3.5 samples block -4.
                double worldX = camX - (span * 0.5) + i * step;
                // Sample the column on the camera's Z line
                int topY = mc.field_1687.method_8624(
                    class_2902.class_2903.field_13202,
                    (int) Math.floor(worldX), heightMapZ);
                heightMap[i] = topY;
            }
            heightMapReady = true;
        } catch (Throwable ignored) {
            // Any failure while sampling leaves the map not ready, so every entity renders.
            heightMapReady = false;
        }
    }

    /**
     * Returns true if entity should be rendered.
     * Entities below their column terrain surface AND far enough from a camera above the surface
     * are culled.
     *
     * @param entity   entity to test
     * @param camRelX  entity X minus camera X
     * @param camRelY  entity Y minus camera Y
     * @param camRelZ  entity Z minus camera Z
     */
    public static boolean isEntityVisible(class_1297 entity,
                                          double camRelX, double camRelY, double camRelZ) {
        if (!DorvevelEngineConfig.get().gpuOcclusionCulling) return true;
        if (!heightMapReady) return true;

        try {
            double distSq = camRelX * camRelX + camRelY * camRelY + camRelZ * camRelZ;
            // Within 8 blocks (64 squared) nothing is culled.
            if (distSq < MIN_DIST_SQ) return true; // right next to camera → never cull
            if (entity instanceof class_1657) return true; // players always rendered

            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1773 == null) return true;
            class_4184 cam = mc.field_1773.method_19418();
            if (cam == null) return true;

            double span = HM_WIDTH * 2.0;
            double step = span / HM_WIDTH;
            double worldX = cam.method_19326().field_1352 + camRelX;
            // Simplifies to camRelX + 32. For example, camRelX = -10 gives relX 22 and column 11.
            double relX = worldX - (cam.method_19326().field_1352 - span * 0.5);
            int col = (int) (relX / step);
            // Entities more than 32 blocks to either side on X fall outside the map and stay
            // visible.
            if (col < 0 || col >= HM_WIDTH) return true;

            // Every column was sampled on one Z line, so an entity in another block row on Z is
            // outside the map and stays visible. With a column top of 70, entity Y 67.9 is culled
            // and Y 68 is not.
            if ((int) Math.floor(cam.method_19326().field_1350 + camRelZ) != heightMapZ) return true;
            int terrainTopY = heightMap[col];
            if (terrainTopY == HM_HEIGHT_UNSET) return true;

            // A camera below the surface of its own column (in a cave) can see what is below the
            // surface, so the surface hides nothing from it.
            if (cam.method_19326().field_1351 < heightMap[HM_WIDTH / 2]) return true;

            // Entity's absolute Y = camera Y + relative Y
            double entityBottomY = cam.method_19326().field_1351 + camRelY;

            // Cull if entity is completely below the terrain surface (with a 2-block margin)
            return !(entityBottomY < terrainTopY - 2.0);
        } catch (Throwable e) {
            // Any exception falls back to rendering the entity.
            return true;
        }
    }

    public static boolean isReady() { return heightMapReady; }
}
