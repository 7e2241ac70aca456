/*
 * Collects draw requests into lists keyed by shader id and replays them in ascending shader order
 * through GpuStateCache. beginFrame must come first each frame: it empties the buckets, returns
 * DrawCalls to the pool and invalidates the cached state. submitDrawCall then fills the buckets,
 * and flushBatch walks them. The bucket map is a plain static map with no locking.
 */
package com.dorvevel.engine.util;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;

public final class VulkanInstance {

    public static final ThreadLocal<Float> CURRENT_ENTITY_DETAIL =
            ThreadLocal.withInitial(() -> 1.0f);

    private static final Int2ObjectOpenHashMap<ObjectArrayList<DrawCall>> BUCKETS =
            new Int2ObjectOpenHashMap<>(64);

    private VulkanInstance() {}

    public static void beginFrame() {
        for (ObjectArrayList<DrawCall> list : BUCKETS.values()) {
            for (DrawCall dc : list) {
                DrawCall.release(dc);
            }
            list.clear();
        }
        BUCKETS.clear();

        DrawCall.releaseAll();
        GpuStateCache.invalidate();
    }

    public static void submitDrawCall(int shaderId, int vaoId, int vertexCount,
                                      int indexCount, boolean blend, boolean depth) {
        DrawCall dc = DrawCall.acquire();
        dc.shaderId     = shaderId;
        dc.vaoId        = vaoId;
        dc.vertexCount  = vertexCount;
        dc.indexCount   = indexCount;
        dc.blendEnabled = blend;
        dc.depthTest    = depth;

        // Draws that share a shader id go into one list, kept in submission order.
        BUCKETS.computeIfAbsent(shaderId, k -> new ObjectArrayList<>()).add(dc);
    }

    public static boolean isVulkanRenderActive() {
        return !BUCKETS.isEmpty();
    }

    public static void flushBatch() {
        int[] ids = BUCKETS.keySet().toIntArray();
        // Sorting fixes the shader order, since the hash map's key order is not sorted.
        Arrays.sort(ids);

        for (int shaderId : ids) {
            ObjectArrayList<DrawCall> list = BUCKETS.get(shaderId);
            if (list == null || list.isEmpty()) continue;

            GpuStateCache.bindShader(shaderId);
            DrawCall prev = null;
            for (DrawCall dc : list) {
                // State is pushed only when the VAO, blend or depth setting differs from the
                // previous draw; prev resets for each shader, so each list's first draw always
                // pushes.
                if (prev == null
                        || prev.vaoId        != dc.vaoId
                        || prev.blendEnabled != dc.blendEnabled
                        || prev.depthTest    != dc.depthTest) {
                    GpuStateCache.setBlend(dc.blendEnabled);
                    GpuStateCache.setDepthTest(dc.depthTest);
                    GpuStateCache.bindVao(dc.vaoId);
                }
                prev = dc;
            }
        }
    }
}
