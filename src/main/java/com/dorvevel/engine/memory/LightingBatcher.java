package com.dorvevel.engine.memory;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.class_2338;

/**
 * DorvevelEngine — Lighting batcher.
 *
 * Coalesces block positions that need a lighting update into a set of
 * packed longs (duplicates collapse, zero allocation per enqueue).
 * {@link #drainAndProcess()} hands back all pending positions at once and
 * empties the set.
 */
public final class LightingBatcher {

    private LightingBatcher() {}

    /**
     * Pending block positions waiting for lighting update, stored as packed longs.
     */
    private static final LongOpenHashSet PENDING = new LongOpenHashSet(512);

    /** Flag set when new positions have been enqueued. */
    private static boolean dirty = false;

    // ── Enqueue ────────────────────────────────────────────────────────────

    /**
     * Record a block position that needs a lighting update.
     *
     * @param pos world block position (must not be null)
     */
    public static void enqueue(class_2338 pos) {
        // Packed positions compare as longs, so repeats collapse; the set has no locking, so
        // enqueue and drain must run on one thread.
        PENDING.add(pos.method_10063());
        dirty = true;
    }

    /**
     * Record an already packed block position.
     *
     * @param packed packed block position
     */
    public static void enqueue(long packed) {
        PENDING.add(packed);
        dirty = true;
    }

    // ── Drain ─────────────────────────────────────────────────────────────

    /**
     * Take all pending lighting positions and clear the queue.
     *
     * @return the pending packed positions (empty array = nothing to do)
     */
    public static long[] drainAndProcess() {
        // Each call with nothing pending returns a new empty array.
        if (!dirty || PENDING.isEmpty()) return new long[0];

        // Hash-set order, so positions come back in no particular order.
        long[] arr = PENDING.toLongArray();
        PENDING.clear();
        dirty = false;
        return arr;
    }

    // ── Flush ─────────────────────────────────────────────────────────────

    /**
     * Discard all pending positions.
     */
    public static void flush() {
        // Pending positions are dropped unprocessed; MemoryBudgetManager calls this under heap
        // pressure.
        PENDING.clear();
        dirty = false;
    }

    // ── Diagnostics ───────────────────────────────────────────────────────

    public static int getPendingCount() { return PENDING.size(); }
    public static boolean isDirty()     { return dirty; }
}
