package com.dorvevel.engine.render.color;

import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;

import net.minecraft.class_6539;

/**
 * Cache for biome color lookups keyed by (x, y, z, resolver) packed as a long.
 * Once more than MAX_SIZE entries are stored, the least recently written one is evicted.
 */
public final class BiomeColorCache {

    private static final int MAX_SIZE = 16_384;

    /**
     * Load factor 0.5 with MAX_SIZE expected entries.
     */
    private final Long2IntLinkedOpenHashMap cache = new Long2IntLinkedOpenHashMap(MAX_SIZE, 0.5f);

    public BiomeColorCache() {
        cache.defaultReturnValue(Integer.MIN_VALUE);
    }

    /**
     * Pack coordinates + resolver identity into a key.
     * Layout: [rh:16][x:16][y:16][z:16] – 64-bit key.
     */
    private static long pack(final int x, final int y, final int z, final class_6539 resolver) {
        // Only the low 16 bits of x, y, z and the resolver hash are kept, so every height of the
        // world's range has its own key.
        int rh = resolver.hashCode() & 0xFFFF;
        return (long) rh << 48
             | (long)(x & 0xFFFF) << 32
             | (long)(y & 0xFFFF) << 16
             |        (z & 0xFFFF);
    }

    /** @return the cached color, or Integer.MIN_VALUE if absent. */
    public int get(final int x, final int y, final int z,
                   final class_6539 resolver) {
        long key = pack(x, y, z, resolver);
        // A stored Integer.MIN_VALUE color cannot be told apart from a miss. get does not reorder
        // entries.
        int val = cache.get(key);
        return val != Integer.MIN_VALUE ? val : Integer.MIN_VALUE;
    }

    public void put(final int x, final int y, final int z,
                    final class_6539 resolver,
                    final int color) {
        long key = pack(x, y, z, resolver);
        // The newest write goes to the head, so the tail is the oldest write. Each put evicts at
        // most one entry, keeping size at or below MAX_SIZE.
        cache.putAndMoveToFirst(key, color);
        if (cache.size() > MAX_SIZE) {
            cache.remove(cache.lastLongKey());
        }
    }

    public void invalidate() {
        cache.clear();
    }
}
