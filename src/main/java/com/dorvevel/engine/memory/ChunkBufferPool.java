package com.dorvevel.engine.memory;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DorvevelEngine — Chunk buffer pool.
 *
 * Pre-allocates direct ByteBuffer instances sized to match typical chunk mesh data.
 * Released buffers are returned here instead of being left to the GC, and
 * later acquisitions reuse them (cleared, not zeroed) instead of allocating fresh.
 *
 * Thread safety:
 *   Pool operations are synchronized.
 *
 * Buffer sizing strategy:
 *   SMALL  (32 KB)
 *   MEDIUM (128 KB)
 *   LARGE  (512 KB)
 *   OVERFLOW — one-off allocation, not pooled
 */
public final class ChunkBufferPool {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/chunkpool");

    // ── Size tiers ─────────────────────────────────────────────────────────
    public static final int SMALL_SIZE  =  32_768;
    public static final int MEDIUM_SIZE = 131_072;
    public static final int LARGE_SIZE  = 524_288;

    // Max pool sizes per tier (avoids unbounded memory growth)
    private static final int SMALL_CAP  = 64;
    private static final int MEDIUM_CAP = 32;
    private static final int LARGE_CAP  = 16;

    /**
     * These deques have no locking of their own; init, tryAcquireFromPool and release reach them
     * under the class lock.
     */
    private static final java.util.Deque<ByteBuffer> SMALL_POOL  = new ArrayDeque<>(SMALL_CAP);
    private static final java.util.Deque<ByteBuffer> MEDIUM_POOL = new ArrayDeque<>(MEDIUM_CAP);
    private static final java.util.Deque<ByteBuffer> LARGE_POOL  = new ArrayDeque<>(LARGE_CAP);

    // ── String interner for chunk IDs ──────────────────────────────────────
    // Cached, interned "chunk:x,z" strings avoid repeated String allocation.
    private static final Long2ObjectOpenHashMap<String> CHUNK_LABEL_CACHE =
        new Long2ObjectOpenHashMap<>(4096);

    // ── Metrics ────────────────────────────────────────────────────────────
    private static long poolHits = 0;
    private static long poolMisses = 0;
    private static long totalPoolBytes = 0;
    private static boolean initialized = false;

    private ChunkBufferPool() {}

    // ── Init ───────────────────────────────────────────────────────────────

    /**
     * Pre-warm the pool with a small number of pre-allocated buffers.
     * Runs only once; does nothing when the memory optimizer is disabled.
     */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;

        // The initialized flag is already set, so enabling the optimizer later does not pre-warm
        // the pools.
        if (!DorvevelEngineConfig.get().memoryOptimizer) {
            LOGGER.info("[DorvevelEngine/ChunkPool] Disabled (memoryOptimizer=false)");
            return;
        }

        // Pre-warm: eight small, four medium, two large
        for (int i = 0; i < 8; i++) prewarm(SMALL_POOL, SMALL_SIZE);
        for (int i = 0; i < 4; i++) prewarm(MEDIUM_POOL, MEDIUM_SIZE);
        for (int i = 0; i < 2; i++) prewarm(LARGE_POOL, LARGE_SIZE);

        LOGGER.info("[DorvevelEngine/ChunkPool] Ready. Pre-warmed {} bufs, pool={}KB",
            SMALL_POOL.size() + MEDIUM_POOL.size() + LARGE_POOL.size(),
            totalPoolBytes / 1024);
    }

    private static void prewarm(java.util.Deque<ByteBuffer> pool, int size) {
        // Native byte order makes multi-byte writes match what native code reading the buffer
        // expects.
        pool.push(ByteBuffer.allocateDirect(size)
            .order(java.nio.ByteOrder.nativeOrder()));
        // Only pre-warming adds to this total; acquire and release leave it unchanged.
        totalPoolBytes += size;
    }

    // ── Acquire / Release ──────────────────────────────────────────────────

    /**
     * Acquire a ByteBuffer of at least {@code minBytes}.
     *
     * Returns a pre-existing buffer from the pool if available, otherwise
     * allocates a new one. The buffer's position is 0 and its limit is its
     * capacity. Caller must call {@link #release(ByteBuffer)} when done.
     *
     * @param minBytes minimum required capacity
     * @return ByteBuffer ready for use
     */
    public static synchronized ByteBuffer acquire(int minBytes) {
        if (!DorvevelEngineConfig.get().memoryOptimizer) {
            poolMisses++;
            // With pooling disabled the buffer is exactly minBytes, not rounded up to a tier.
            return ByteBuffer.allocateDirect(minBytes)
                .order(java.nio.ByteOrder.nativeOrder());
        }

        // Try to serve from the tiered pool
        ByteBuffer buf = tryAcquireFromPool(minBytes);
        if (buf != null) {
            poolHits++;
            // clear() resets position and limit but keeps the old contents, so the buffer is not
            // zeroed.
            buf.clear(); // Reset position + limit
            return buf;
        }

        // Pool miss — allocate on demand
        poolMisses++;
        // Rounding up to a tier lets the buffer be pooled on release, e.g. 40,000 bytes becomes a
        // 131,072-byte buffer. Requests above 524,288 get their exact size and are never pooled.
        int allocSize = tierSize(minBytes);
        return ByteBuffer.allocateDirect(allocSize)
            .order(java.nio.ByteOrder.nativeOrder());
    }

    private static synchronized ByteBuffer tryAcquireFromPool(int minBytes) {
        // A request falls through to larger tiers when a smaller one is empty, so a 10 KB request
        // may be served a 512 KB buffer.
        if (minBytes <= SMALL_SIZE) {
            // release() pushes onto the front, so taking from the front is LIFO.
            ByteBuffer b = SMALL_POOL.pollFirst(); // LIFO — most recently released first
            if (b != null) return b;
        }
        if (minBytes <= MEDIUM_SIZE) {
            ByteBuffer b = MEDIUM_POOL.pollFirst();
            if (b != null) return b;
        }
        if (minBytes <= LARGE_SIZE) {
            ByteBuffer b = LARGE_POOL.pollFirst();
            if (b != null) return b;
        }
        return null;
    }

    /**
     * Release a ByteBuffer back to the appropriate pool tier.
     * Buffers not of a tier's size, or whose tier is full, are discarded (not pooled).
     *
     * @param buf buffer to return (must be from {@link #acquire(int)})
     */
    public static synchronized void release(ByteBuffer buf) {
        // Only direct buffers are pooled; heap buffers and null are ignored.
        if (buf == null || !buf.isDirect()) return;

        int cap = buf.capacity();
        buf.clear(); // Reset for reuse

        // The tier is chosen by exact capacity, so every pooled buffer holds its tier's full size.
        // Full pools hold 64×32 KB + 32×128 KB + 16×512 KB = 2 + 4 + 8 = 14 MB.
        if (cap == SMALL_SIZE && SMALL_POOL.size() < SMALL_CAP) {
            SMALL_POOL.push(buf);
        } else if (cap == MEDIUM_SIZE && MEDIUM_POOL.size() < MEDIUM_CAP) {
            MEDIUM_POOL.push(buf);
        } else if (cap == LARGE_SIZE && LARGE_POOL.size() < LARGE_CAP) {
            LARGE_POOL.push(buf);
        }
        // Otherwise: discarded to GC
    }

    // ── String interner ────────────────────────────────────────────────────

    /**
     * Intern a string using {@link String#intern()}.
     *
     * @param id string to intern
     * @return interned canonical instance
     */
    public static String intern(String id) {
        if (id == null) return null;
        return id.intern();
    }

    /**
     * Get (or create) a cached "chunk:x,z" label for diagnostics.
     * Packed as (cx << 32) | cz for fast map lookup.
     */
    public static String getChunkLabel(long packed) {
        // The label cache has no lock and keeps entries until evicted or cleared.
        String s = CHUNK_LABEL_CACHE.get(packed);
        if (s == null) {
            // The high 32 bits hold cx and the low 32 bits hold cz, both signed. cz must be masked
            // with 0xFFFFFFFFL when packing, or a negative cz overwrites the high bits. Example:
            // cx=-1, cz=5 packs to 0xFFFFFFFF00000005, which gives "chunk:-1,5".
            int cx = (int)(packed >> 32);
            int cz = (int)(packed & 0xFFFFFFFFL);
            s = ("chunk:" + cx + "," + cz).intern();
            CHUNK_LABEL_CACHE.put(packed, s);
        }
        return s;
    }

    /**
     * Evict a chunk label from the cache.
     */
    public static void evictChunkLabel(long packed) {
        CHUNK_LABEL_CACHE.remove(packed);
    }

    public static void clearChunkLabels() {
        CHUNK_LABEL_CACHE.clear();
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static int tierSize(int minBytes) {
        if (minBytes <= SMALL_SIZE)  return SMALL_SIZE;
        if (minBytes <= MEDIUM_SIZE) return MEDIUM_SIZE;
        if (minBytes <= LARGE_SIZE)  return LARGE_SIZE;
        return minBytes; // overflow
    }

    // ── Metrics ────────────────────────────────────────────────────────────

    public static long  getPoolHits()      { return poolHits; }
    public static long  getPoolMisses()    { return poolMisses; }
    public static int   getInternedCount() { return CHUNK_LABEL_CACHE.size(); }
    public static long  getPoolBytesKb()   { return totalPoolBytes / 1024; }
    public static int   getTotalPooled()   {
        return SMALL_POOL.size() + MEDIUM_POOL.size() + LARGE_POOL.size();
    }

    /** Hit rate [0..1]. */
    public static float getHitRatio() {
        long total = poolHits + poolMisses;
        // Returns 0 before any acquire, avoiding 0/0.
        return total == 0 ? 0f : (float)poolHits / total;
    }
}
