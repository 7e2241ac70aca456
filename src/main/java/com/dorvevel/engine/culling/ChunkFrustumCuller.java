/*
 * Culls 16-block chunk sections against a view frustum captured once per frame. captureFrame loads
 * the projection-view matrix and zeroes the counters, isChunkVisible tests each section's padded
 * box, and endFrame turns testing off until the next capture. While no frame is captured, or the
 * config option is off, every section passes and none is counted. The counters are shared static
 * state that the getters read.
 */
package com.dorvevel.engine.culling;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/**
 * ChunkFrustumCuller — frustum clipping su chunk mesh geometry.
 * Ogni sezione (16 blocchi) viene testata con un margine di MARGIN_BLOCKS blocchi per lato.
 */
public final class ChunkFrustumCuller {

    /**
     * Pads each side of the section box, so a section at originX 32 is tested from 24 to 56, a
     * 32-block span per axis.
     */
    private static final float MARGIN_BLOCKS = 8.0f;
    private static final float SECTION_SIZE = 16.0f;

    private static final FrustumIntersection frustum = new FrustumIntersection();
    private static volatile boolean captured = false;
    private static volatile int culledChunks  = 0;
    private static volatile int visibleChunks = 0;

    private ChunkFrustumCuller() {}

    public static void captureFrame(Matrix4f projView) {
        if (projView == null) return;
        try {
            frustum.set(projView);
            captured = true;
            // Resetting here makes the counters and ratio describe only the frame just captured.
            culledChunks = visibleChunks = 0;
        } catch (Exception ignored) {
            // A failed capture leaves captured false, so later tests pass every section.
            captured = false;
        }
    }

    public static void endFrame() {
        captured = false;
    }

    public static boolean isChunkVisible(float originX, float originY, float originZ) {
        if (!DorvevelEngineConfig.get().chunkFrustumCulling) return true;
        if (!captured) return true;
        try {
            float minX = originX - MARGIN_BLOCKS;
            float minY = originY - MARGIN_BLOCKS;
            float minZ = originZ - MARGIN_BLOCKS;
            float maxX = originX + SECTION_SIZE + MARGIN_BLOCKS;
            float maxY = originY + SECTION_SIZE + MARGIN_BLOCKS;
            float maxZ = originZ + SECTION_SIZE + MARGIN_BLOCKS;

            boolean visible = frustum.testAab(minX, minY, minZ, maxX, maxY, maxZ);
            if (visible) visibleChunks++;
            else         culledChunks++;
            return visible;
        } catch (Exception ignored) {
            // A section whose test throws is counted and kept as visible, never culled.
            visibleChunks++;
            return true;
        }
    }

    public static int getCulledChunks()  { return culledChunks; }
    public static int getVisibleChunks() { return visibleChunks; }
    public static float getCullRatio() {
        int total = culledChunks + visibleChunks;
        // With 30 culled and 90 visible the ratio is 30 / 120 = 0.25; with no tests yet it returns
        // 0 instead of dividing by zero.
        return total == 0 ? 0f : (float) culledChunks / total;
    }
}
