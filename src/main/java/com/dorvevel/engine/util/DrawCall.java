package com.dorvevel.engine.util;

// Draw call descriptor — object-pooled, zero per-frame allocation.
public final class DrawCall {

    // ── Per-draw data ─────────────────────────────────────────────────────────
    public int shaderId;
    public int vaoId;
    public int vertexCount;
    public int indexCount;

    // Pre-sized float[16] — copy matrix values in, never replace the array
    public float[] modelMatrix = new float[16];

    // Pipeline state flags
    public boolean blendEnabled;
    public boolean depthTest;

    // ── Object pool ───────────────────────────────────────────────────────────
    private static final DrawCall[] POOL = new DrawCall[8192];
    /**
     * poolHead counts the free objects. Slots below poolHead are available, and acquire pops from
     * the top, so the most recently released object is handed out first.
     */
    private static int poolHead = 0;

    static {
        // Pre-allocate to eliminate GC pressure on first use
        for (int i = 0; i < POOL.length; i++) {
            POOL[i] = new DrawCall();
        }
        poolHead = POOL.length;  // full available
    }

    private DrawCall() { }

    /** Acquire a DrawCall from the pool. Allocates a new one when the pool is empty. */
    public static DrawCall acquire() {
        if (poolHead > 0) {
            return POOL[--poolHead];
        }

        // Pool exhausted — fall back to a fresh allocation
        return new DrawCall();
    }

    /** Return a DrawCall to the pool for reuse. */
    public static void release(DrawCall dc) {
        // Only the object in slot poolHead (the latest one still on loan) is taken back, so
        // releaseAll never finds one object in two slots; any other waits for releaseAll or, if
        // allocated outside the pool, is left to the garbage collector.
        if (poolHead < POOL.length && POOL[poolHead] == dc) {
            poolHead++;
        }
    }

    /** Return ALL DrawCalls to pool. */
    public static void releaseAll() {
        // This marks every slot free again without clearing any fields, so acquirers must
        // overwrite all fields or call reset().
        poolHead = POOL.length;
    }

    /** Reset a DrawCall to defaults before reuse. */
    public void reset() {
        // modelMatrix is not touched here. It keeps its previous values.
        shaderId      = 0;
        vaoId         = 0;
        vertexCount   = 0;
        indexCount    = 0;
        blendEnabled  = false;
        depthTest     = true;
    }
}
