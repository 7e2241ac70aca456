package com.dorvevel.engine.render;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Direct Buffer Allocator.
 *
 *  ● Pools sets of 3 heap buffers (frame N writes, N-1 and N-2 in flight)
 *  ● acquireRing() hands out a whole set; callers pick a slot via writeSlot() / readSlot()
 *  ● Pool pre-warmed at init() with 8 sets of RING_SIZE buffers
 *  ● advanceFrame() moves the frame index used for slot selection
 */
public final class DirectBufferAllocator {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/dbuf");

    /**
     * Every new buffer gets at least this capacity, so even a 100-byte request is given 8 * 1024 =
     * 8192 bytes.
     */
    private static final int DEFAULT_SIZE = 8 * 1024;
    /**
     * Caps the single-buffer pool at 256 entries. The ring pool is capped at 256 / 3 = 85 sets
     * (integer division).
     */
    private static final int MAX_POOL    = 256;

    // Ring buffer depth: 3 = write current + 2 in flight (async read / GPU upload lag)
    private static final int RING_SIZE   = 3;

    // Ring of buffer arrays — one array of RING_SIZE buffers per slot
    private static final ArrayDeque<ByteBuffer[]> RING_POOL = new ArrayDeque<>(MAX_POOL / RING_SIZE);
    private static final ArrayDeque<ByteBuffer>   POOL      = new ArrayDeque<>(MAX_POOL);

    /**
     * Grows with every fresh allocation. Shrinks only when acquire or acquireRing drops an
     * undersized pooled buffer or set.
     */
    private static final AtomicLong    poolBytes  = new AtomicLong(0);
    private static final AtomicInteger frameIndex = new AtomicInteger(0);

    private static volatile long    maxBytes = 256L * 1024 * 1024;
    private static volatile boolean ready   = false;

    private DirectBufferAllocator() {}

    // ── Init + pre-warm ───────────────────────────────────────────────────────

    public static void init() {
        // A second sequential call returns here, so the eight-set pre-warm runs once.
        if (ready) return;
        ready = true;
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        // Shifting by 20 converts megabytes to bytes. The cast to long comes first, so 4096 MB
        // gives 4294967296 instead of overflowing int.
        maxBytes = (long) cfg.memoryPoolMb << 20;

        // Pre-warm: push 8 ring sets into the pool
        for (int i = 0; i < 8; i++) {
            ByteBuffer[] ring = new ByteBuffer[RING_SIZE];
            for (int j = 0; j < RING_SIZE; j++) {
                // Native byte order, so multi-byte puts use the platform's order.
                ring[j] = ByteBuffer.allocate(DEFAULT_SIZE).order(ByteOrder.nativeOrder());
                poolBytes.addAndGet(DEFAULT_SIZE);
            }
            RING_POOL.push(ring);
        }
        LOGGER.info("[DorvevelEngine] Buffer pool ready: {} ring sets (heap, safe mode)",
                    RING_POOL.size());
    }

    // ── Frame advance (call once per frame) ──────────────────────────────────

    public static void advanceFrame() {
        frameIndex.incrementAndGet();
    }

    public static int getFrameIndex() { return frameIndex.get(); }

    // ── Ring buffer allocation ────────────────────────────────────────────────

    /**
     * Acquire a ByteBuffer set with one buffer per frame slot.
     * Slot index = frameIndex % RING_SIZE (caller uses writeSlot / readSlot).
     * If a ring set of sufficient capacity is available it is reused; otherwise allocated fresh.
     */
    public static ByteBuffer[] acquireRing(int minCapacityPerSlot) {
        // push adds at the front, so this takes the most recently released set (LIFO).
        ByteBuffer[] ring = RING_POOL.pollFirst();
        if (ring != null) {
            boolean ok = true;
            // A set is reused only if every slot meets the minimum; one short slot rejects the
            // whole set.
            for (ByteBuffer b : ring) if (b.capacity() < minCapacityPerSlot) { ok = false; break; }
            if (ok) {
                for (ByteBuffer b : ring) b.clear();
                return ring;
            }
            // drop undersized set from the pool byte count
            for (ByteBuffer b : ring) poolBytes.addAndGet(-b.capacity());
        }
        // A fresh set is three buffers of this size: a 100-byte request allocates 3 × 8192 bytes.
        int cap = Math.max(minCapacityPerSlot, DEFAULT_SIZE);
        ByteBuffer[] newRing = new ByteBuffer[RING_SIZE];
        for (int i = 0; i < RING_SIZE; i++) {
            newRing[i] = ByteBuffer.allocate(cap).order(ByteOrder.nativeOrder());
            poolBytes.addAndGet(cap);
        }
        return newRing;
    }

    /** Get the slot index to write THIS frame. */
    public static int writeSlot() { return frameIndex.get() % RING_SIZE; }

    /** Get the slot index to read the PREVIOUS frame's results. */
    public static int readSlot() { return (frameIndex.get() - 1 + RING_SIZE) % RING_SIZE; }

    /** Return a ring set back to the pool. */
    public static void releaseRing(ByteBuffer[] ring) {
        if (ring == null) return;
        // Once 85 sets are pooled, further released sets are not kept.
        if (RING_POOL.size() < MAX_POOL / RING_SIZE) {
            for (ByteBuffer b : ring) b.clear();
            RING_POOL.push(ring);
        }
    }

    // ── Single buffer ─────────────────────────────────────────────────────────

    public static ByteBuffer acquire(int minCapacity) {
        ByteBuffer b = POOL.pollFirst();
        // A pooled buffer too small for the request is discarded, and its bytes are subtracted
        // before a fresh buffer is allocated.
        if (b != null && b.capacity() >= minCapacity) { b.clear(); return b; }
        int cap = Math.max(minCapacity, DEFAULT_SIZE);
        if (b != null) poolBytes.addAndGet(-b.capacity());
        poolBytes.addAndGet(cap);
        return ByteBuffer.allocate(cap).order(ByteOrder.nativeOrder());
    }

    public static void release(ByteBuffer b) {
        if (b == null) return;
        if (POOL.size() < MAX_POOL) { b.clear(); POOL.push(b); }
    }

    // ── Stats ─────────────────────────────────────────────────────────────────

    public static long getPoolBytes()  { return poolBytes.get(); }
    /**
     * Each pooled ring set counts as three buffers.
     */
    public static int  getPoolCount()  { return POOL.size() + RING_POOL.size() * RING_SIZE; }
    public static int  getRingSize()   { return RING_SIZE; }
}
