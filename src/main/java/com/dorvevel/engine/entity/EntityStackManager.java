package com.dorvevel.engine.entity;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * EntityStackManager — raggruppamento spaziale entità per culling stack-based.
 * Il raggio di raggruppamento è adattivo, impostato da AdaptiveOptimizer.
 */
public final class EntityStackManager {

    private EntityStackManager() {}

    public static class EntityStack {
        public final long posKey;
        public final List<net.minecraft.class_1297> members = new ArrayList<>(4);
        public net.minecraft.class_1297 primary;
        /**
         * Overwritten with the current radius on every register call.
         */
        public float stackRadius = 1.5f;

        EntityStack(long key) { this.posKey = key; }

        public int size() { return members.size(); }

        public boolean isSuppressed(net.minecraft.class_1297 e) {
            // A single-member stack never suppresses. Otherwise every member except the first one
            // registered is suppressed.
            return members.size() > 1 && e != primary;
        }
    }

    // Celle di lato currentGroupRadius blocchi
    private static final Long2ObjectOpenHashMap<EntityStack> SPATIAL =
            new Long2ObjectOpenHashMap<>(256);

    // The stacks as completed in the previous frame: getStack reads these, so a label drawn
    // while this frame's stacks are still being filled shows the full count.
    private static Long2ObjectOpenHashMap<EntityStack> completed = new Long2ObjectOpenHashMap<>();

    private static float currentGroupRadius = 1.5f;

    /**
     * Imposta il raggio di raggruppamento — chiamato da AdaptiveOptimizer al cambio di modalità.
     */
    public static void setGroupRadius(float radius) {
        // The radius is also the cell size. Stacks built under the old size are not found by
        // getStack until cleared and rebuilt.
        currentGroupRadius = radius;
    }

    public static void clear() {
        // Members are only ever added, so without a clear before each rebuild, an entity
        // registered twice appears twice.
        synchronized (SPATIAL) { completed = SPATIAL.clone(); SPATIAL.clear(); }
    }

    public static EntityStack register(net.minecraft.class_1297 entity) {
        if (!DorvevelEngineConfig.get().entityStackRendering) return null;
        if (entity == null) return null;
        try {
            net.minecraft.class_2338 pos = entity.method_24515();
            long key = packKey(pos.method_10263(), pos.method_10264(), pos.method_10260(),
                    currentGroupRadius);
            EntityStack stack;
            synchronized (SPATIAL) {
                stack = SPATIAL.computeIfAbsent(key, EntityStack::new);
                // The first entity added to a new or emptied stack becomes its primary.
                if (stack.members.isEmpty()) stack.primary = entity;
                stack.members.add(entity);
                stack.stackRadius = currentGroupRadius;
            }
            return stack;
        } catch (java.util.ConcurrentModificationException e) {
            return null;
        } catch (Exception ignored) { return null; }
    }

    public static EntityStack getStack(net.minecraft.class_1297 entity) {
        if (!DorvevelEngineConfig.get().entityStackRendering) return null;
        if (entity == null) return null;
        try {
            net.minecraft.class_2338 pos = entity.method_24515();
            // stesso cell size di register()
            long key = packKey(pos.method_10263(), pos.method_10264(), pos.method_10260(),
                    currentGroupRadius);
            synchronized (SPATIAL) {
                return completed.get(key);
            }
        } catch (Exception ignored) { return null; }
    }

    /**
     * Copia degli stack presa sotto lock, sicura da leggere da altri thread.
     */
    public static List<EntityStack> getStackSnapshot() {
        synchronized (SPATIAL) {
            // Only the list is copied. The stacks and their member lists are still shared with the
            // map.
            return new ArrayList<>(SPATIAL.values());
        }
    }

    // Impacchetta le coordinate di cella (21 bit per asse, y con offset 256) in un long
    private static long packKey(int x, int y, int z, float cellSize) {
        // Uses floor, so negative coordinates go to lower cells. x -1 with a cell of 1.5 gives
        // cell -1, not 0.
        int gx = (int) Math.floor(x / cellSize);
        int gy = (int) Math.floor(y / cellSize);
        int gz = (int) Math.floor(z / cellSize);
        // Each axis is masked to 21 bits, and y is offset by 256 first. y -64 with a cell of 2
        // gives cell -32, stored as 224.
        return ((long)(gx & 0x1FFFFF))
                | ((long)((gy + 256) & 0x1FFFFF) << 21)
                | ((long)(gz & 0x1FFFFF) << 42);
    }
}
