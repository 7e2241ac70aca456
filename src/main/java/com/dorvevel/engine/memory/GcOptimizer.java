package com.dorvevel.engine.memory;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.util.GpuTier;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ══════════════════════════════════════════════════════════════════════════════
 *  DorvevelEngine — GC Optimizer
 * ══════════════════════════════════════════════════════════════════════════════
 *
 *  Reduces allocation churn in hot paths:
 *  ─────────────────────────────────────────────────────────────────────────────
 *  1. STRING INTERNING   — Canonical identifier strings via intern()
 *  2. BUFFER RECYCLING   — Reuse pooled byte[] buffers instead of allocating
 *  3. MAP POOLING        — Reuse Long2ObjectOpenHashMap instances
 *  4. MENU GC            — Request GC when a menu opens, at most every 10 s
 */
public final class GcOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/gc");

    // ── Buffer pool ───────────────────────────────────────────────────────────
    private static final int[] POOL_SIZES = {4096, 8192, 16384, 32768, 65536};
    /**
     * An unchecked generic array; every slot is filled in the static block below.
     */
    private static final ArrayDeque<byte[]>[] BUFFER_POOLS = new ArrayDeque[POOL_SIZES.length];
    /**
     * Full tiers hold at most 32 × (4 + 8 + 16 + 32 + 64) KB = 3,968 KB.
     */
    private static final int MAX_PER_TIER = 32;

    // ── Map pool to recycle chunk maps ───────────────────────────────────────
    private static final int MAX_MAP_POOL = 16;
    /**
     * None of these pools is locked, so they must be used from one thread.
     */
    private static final ArrayDeque<Long2ObjectOpenHashMap<Object>> MAP_POOL = new ArrayDeque<>(MAX_MAP_POOL);

    static {
        for (int i = 0; i < POOL_SIZES.length; i++) {
            BUFFER_POOLS[i] = new ArrayDeque<>(MAX_PER_TIER);
        }
    }

    // ── State ─────────────────────────────────────────────────────────────────
    private static long lastMenuGcMs = 0L;
    private static long totalBuffersSaved = 0L;

    private GcOptimizer() {}

    // ── Initialization ─────────────────────────────────────────────────────────

    /**
     * Called once on startup. Logs GC statistics and pre-warms pools.
     */
    public static void apply() {
        if (!DorvevelEngineConfig.get().gcOptimization) return;
        try {
            List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
            for (GarbageCollectorMXBean gc : gcs) {
                LOGGER.info("[DorvevelEngine] GC: {} — collections={} totalMs={}",
                    gc.getName(), gc.getCollectionCount(), gc.getCollectionTime());
            }

            // Pre-warm buffer pool
            for (int i = 0; i < POOL_SIZES.length; i++) {
                // Four arrays per tier pre-allocate 4 × 124 KB = 496 KB.
                for (int j = 0; j < 4 && BUFFER_POOLS[i].size() < MAX_PER_TIER; j++) {
                    BUFFER_POOLS[i].push(new byte[POOL_SIZES[i]]);
                }
            }
            LOGGER.info("[DorvevelEngine] GcOptimizer: buffer pool pre-warmed ({} tiers × 4 arrays)",
                POOL_SIZES.length);

            // Pre-allocate map pool
            for (int i = 0; i < 4 && MAP_POOL.size() < MAX_MAP_POOL; i++) {
                MAP_POOL.push(new Long2ObjectOpenHashMap<>(64));
            }
            LOGGER.info("[DorvevelEngine] GcOptimizer: map pool pre-warmed");

            // System.gc() is only a request and the JVM may ignore it.
            if (GpuTier.isMobile()) {
                // On mobile, request a GC at startup while the game loads
                System.gc();
                LOGGER.info("[DorvevelEngine] GcOptimizer: startup GC requested on mobile");
            }

        } catch (Exception e) {
            LOGGER.warn("[DorvevelEngine] GcOptimizer init failed: {}", e.getMessage());
        }
    }

    // ── Buffer pooling ─────────────────────────────────────────────────────────

    /**
     * Get a pooled byte[] buffer.
     * Caller must call {@link #returnBuffer(byte[])} when done.
     *
     * @param minSize minimum buffer size needed
     * @return byte[] from pool or newly allocated
     */
    public static byte[] borrowBuffer(int minSize) {
        // Find smallest pool tier that fits
        for (int i = 0; i < POOL_SIZES.length; i++) {
            // The smallest fitting tier is used, e.g. minSize 5000 gets an 8192-byte array, so
            // callers track their own length. An empty tier still allocates the tier size, so the
            // array can be pooled when returned. Sizes above 65,536 are allocated exactly and
            // never pooled.
            if (POOL_SIZES[i] >= minSize) {
                byte[] buf = BUFFER_POOLS[i].pollFirst();
                if (buf != null) {
                    totalBuffersSaved++;
                    return buf;
                }
                // Tier empty — allocate a fresh array of this tier's size
                return new byte[POOL_SIZES[i]];
            }
        }
        // Size too large — allocate directly (pools don't handle very large sizes)
        return new byte[minSize];
    }

    /**
     * Return a buffer to the pool for reuse.
     *
     * @param buf the buffer to return
     */
    public static void returnBuffer(byte[] buf) {
        if (buf == null) return;
        for (int i = 0; i < POOL_SIZES.length; i++) {
            // Only arrays whose length exactly matches a tier are kept; when the tier is full the
            // array is dropped without zeroing.
            if (buf.length == POOL_SIZES[i]) {
                if (BUFFER_POOLS[i].size() < MAX_PER_TIER) {
                    // Since pooled arrays are zeroed here and fresh arrays start zeroed, a
                    // borrowed buffer always starts all zero.
                    Arrays.fill(buf, (byte) 0); // zero before reuse
                    BUFFER_POOLS[i].push(buf);
                }
                return;
            }
        }
        // Not a pool size — let it be GC'd normally
    }

    // ── String interning ───────────────────────────────────────────────────────

    /**
     * Intern an identifier string to its canonical instance.
     *
     * @param identifier potentially non-canonical string
     * @return canonical interned string
     */
    public static String internIdentifier(String identifier) {
        if (identifier == null) return null;
        return identifier.intern();
    }

    /**
     * Intern an identifier (namespace:path) pair.
     * Returns the interned string namespace + ":" + path.
     *
     * @param namespace mod namespace
     * @param path texture/resource path
     * @return interned combined identifier
     */
    public static String internIdentifier(String namespace, String path) {
        if (namespace == null || path == null) return null;
        // The concatenation allocates a new string on every call, even when the result is already
        // interned.
        return (namespace + ":" + path).intern();
    }

    // ── Map pooling (for chunk lookups) ────────────────────────────────────────

    /**
     * Borrow a reusable Long2ObjectOpenHashMap for chunk section storage.
     *
     * @param <V> map value type
     * @return map from pool or newly allocated
     */
    @SuppressWarnings("unchecked")
    public static <V> Long2ObjectOpenHashMap<V> borrowChunkMap() {
        // Maps are cleared both on return and on borrow.
        Long2ObjectOpenHashMap<Object> map = MAP_POOL.pollFirst();
        if (map != null) {
            map.clear();
            return (Long2ObjectOpenHashMap<V>) map;
        }
        return new Long2ObjectOpenHashMap<>(64);
    }

    /**
     * Return a chunk map to the pool for reuse.
     *
     * @param map the map to return
     */
    public static <V> void returnChunkMap(Long2ObjectOpenHashMap<V> map) {
        if (map == null) return;
        if (MAP_POOL.size() < MAX_MAP_POOL) {
            map.clear();
            // The value type is erased, so one pooled map can serve any V; the caller must not use
            // the map after returning it.
            MAP_POOL.push((Long2ObjectOpenHashMap<Object>) (Object) map);
        }
    }

    // ── GC deferral to menus ───────────────────────────────────────────────────

    /**
     * Call this when the user opens a menu / loading screen.
     * Requests a GC at most once every 10 seconds.
     */
    public static void onMenuOpen() {
        long now = System.currentTimeMillis();
        // lastMenuGcMs starts at 0, so the first call always requests a GC; this uses wall-clock
        // time, so a clock set backwards delays the next request.
        if (now - lastMenuGcMs > 10_000L) {
            lastMenuGcMs = now;
            System.gc();
            LOGGER.debug("[DorvevelEngine] Menu GC requested");
        }
    }

    // ── Diagnostics ───────────────────────────────────────────────────────────

    /** @return total buffers served from the pool instead of allocated */
    public static long getTotalBuffersSaved() {
        return totalBuffersSaved;
    }

    /** @return number of buffers pooled in the given tier */
    public static int getBufferPoolSize(final int tierIdx) {
        if (tierIdx < 0 || tierIdx >= BUFFER_POOLS.length) return 0;
        return BUFFER_POOLS[tierIdx].size();
    }
}
