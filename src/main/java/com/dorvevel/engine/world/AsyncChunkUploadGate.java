package com.dorvevel.engine.world;

/**
 * Opens the window in which chunk uploads are counted. ClientTickMixin calls
 * {@link #beginFrame()} once per client tick, not per rendered frame, so a window is one tick.
 */
public final class AsyncChunkUploadGate {

    /** Windows opened so far. */
    private static long windows = 0;

    private AsyncChunkUploadGate() {}

    public static void beginFrame() {
        windows++;
    }
}
