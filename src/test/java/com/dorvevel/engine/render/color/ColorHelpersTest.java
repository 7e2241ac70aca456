/*
 * Runs BiomeColorCache and BoxBlur directly. A miss returns Integer.MIN_VALUE, and the cache drops
 * the first of 16,385 writes. Keys keep heights 256 apart distinct, and the blur writes the kernel
 * average back into the source array.
 */
package com.dorvevel.engine.render.color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_6539;
import org.junit.jupiter.api.Test;

/** The colour helpers nothing calls yet: their public calls. */
class ColorHelpersTest {

    @Test
    void biomeColorCacheEvictsTheOldestWrite() {
        BiomeColorCache cache = new BiomeColorCache();
        class_6539 grass = new class_6539() {};
        assertEquals(Integer.MIN_VALUE, cache.get(1, 64, 1, grass));
        for (int x = 0; x <= 16_384; x++) cache.put(x, 64, 0, grass, x);
        assertEquals(Integer.MIN_VALUE, cache.get(0, 64, 0, grass));
        assertEquals(16_384, cache.get(16_384, 64, 0, grass));
    }

    @Test
    void biomeColorCacheTellsHeights256BlocksApart() {
        BiomeColorCache cache = new BiomeColorCache();
        class_6539 grass = new class_6539() {};
        cache.put(5, -32, 5, grass, 0x112233);
        // The heights -32 and 224 differ by exactly 256, so a key that kept only the low 8 bits of
        // y would make this write replace the first.
        cache.put(5, 224, 5, grass, 0x445566);
        assertEquals(0x112233, cache.get(5, -32, 5, grass));
    }

    @Test
    void boxBlurAveragesTheKernel() {
        // A 1-pixel section with radius 1: the 3x3 red values 0, 9, ..., 72 average to 36.
        int[] a = new int[9], b = new int[9];
        // Multiplication binds before the shift, so each 9 * i lands in the red byte.
        for (int i = 0; i < 9; i++) a[i] = 9 * i << 16;
        BoxBlur.blur(a, b, 1, 1);
        assertEquals(0xFF240000, a[4]);
    }
}
