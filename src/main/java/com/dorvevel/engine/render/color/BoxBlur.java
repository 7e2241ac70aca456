package com.dorvevel.engine.render.color;

/**
 * Two-pass separable box blur over a square (2r+1)×(2r+1) kernel,
 * operating on packed ARGB int arrays.
 *
 * Pass 1: input0 → input1, blurring along x and writing transposed
 * Pass 2: input1 → input0, which blurs the other axis through the transposition
 *
 * The caller is expected to provide a padded working array of
 * size (sectionWidth + r*2)² ints, indexed as [y * width + x].
 */
public abstract class BoxBlur {

    private BoxBlur() {}

    public static void blur(final int[] input0, final int[] input1,
                            final int sectionWidth, final int radius) {
        // Pass 1 fills only rows radius..radius+sectionWidth-1 of input1, so pass 2 starts at row
        // radius.
        horizontalPass(input0, input1, 0, sectionWidth, radius);
        horizontalPass(input1, input0, radius, sectionWidth, radius);
    }

    public static void horizontalPass(final int[] input0, final int[] input1,
                                    final int y0, final int sectionWidth, final int r) {
        // Each channel sum is divided by the window width. For r = 2, that is 5 pixels and a
        // divisor of 5.
        int ksize = r * 2 + 1;
        int x0    = r;
        int w     = sectionWidth + r * 2;

        for (int y = y0; y < w; y++) {
            // Prime the window with the 2r+1 columns centred on x0
            int rsum = 0, gsum = 0, bsum = 0;
            // Covers columns 0..2r, which is 2r+1 columns centred on x0 = r.
            for (int x = 0; x < x0 + 1 + r; x++) {
                int c = input0[idx(x, y, w)];
                rsum += r(c); gsum += g(c); bsum += b(c);
            }
            // Output is written transposed (x and y swapped)
            input1[idx(y, x0, w)] = pack(rsum, gsum, bsum, ksize);

            // Slide the window – always subtract old, add new
            for (int x = x0 + 1; x < x0 + sectionWidth; x++) {
                // Dropping column x-r-1 and adding x+r keeps the window at 2r+1. The largest
                // index, x+r, reaches w-1.
                int subC = input0[idx(x - r - 1, y, w)];
                rsum -= r(subC); gsum -= g(subC); bsum -= b(subC);
                int addC = input0[idx(x + r, y, w)];
                rsum += r(addC); gsum += g(addC); bsum += b(addC);
                input1[idx(y, x, w)] = pack(rsum, gsum, bsum, ksize);
            }
        }
    }

    private static int idx(int x, int z, int w) { return x + z * w; }

    /**
     * Alpha is ignored on read. pack always writes alpha 0xFF.
     */
    private static int r(int c) { return (c >> 16) & 0xFF; }
    private static int g(int c) { return (c >>  8) & 0xFF; }
    private static int b(int c) { return  c        & 0xFF; }

    private static int pack(int r, int g, int b, int div) {
        // The average never exceeds 255, so the mask leaves it unchanged. Integer division rounds
        // down.
        return 0xFF000000
            | ((r / div & 0xFF) << 16)
            | ((g / div & 0xFF) <<  8)
            |  (b / div & 0xFF);
    }
}
