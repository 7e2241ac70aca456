package com.dorvevel.engine.world;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Per chunk column record of what the server has sent: block data and light data arrive in
 * separate packets and are recorded independently in one entry per column.
 *
 * Fed by ChunkDataMixin. Minecraft's handlers first pass themselves on to the client thread, so
 * each report arrives twice, from the network thread and then from the client thread: every
 * method is thread-safe, and a repeated report changes nothing.
 */
public final class ChunkUploadGate {

    static final int BLOCKS = 1;
    static final int LIGHT  = 2;

    /** Column key (see {@link #key}) → BLOCKS | LIGHT. A column with no entry has received nothing. */
    private static final ConcurrentHashMap<Long, Integer> COLUMNS = new ConcurrentHashMap<>();

    private ChunkUploadGate() {}

    public static void notifyBlocksReceived(int chunkX, int chunkZ) {
        // merge is atomic per key, so a block report and a light report racing on two threads
        // both end up in the entry.
        COLUMNS.merge(key(chunkX, chunkZ), BLOCKS, (a, b) -> a | b);
    }

    public static void notifyLightReceived(int chunkX, int chunkZ) {
        COLUMNS.merge(key(chunkX, chunkZ), LIGHT, (a, b) -> a | b);
    }

    /** Drops the column's entry, so a later load at the same coordinates starts clean. */
    public static void invalidate(int chunkX, int chunkZ) {
        COLUMNS.remove(key(chunkX, chunkZ));
    }

    /** BLOCKS | LIGHT as recorded for the column, 0 for none. */
    static int stateOf(int chunkX, int chunkZ) {
        return COLUMNS.getOrDefault(key(chunkX, chunkZ), 0);
    }

    /** x in the low 32 bits, z in the high 32 bits, as Minecraft packs a chunk position. */
    private static long key(int chunkX, int chunkZ) {
        return (chunkX & 0xFFFFFFFFL) | ((long) chunkZ << 32);
    }
}
