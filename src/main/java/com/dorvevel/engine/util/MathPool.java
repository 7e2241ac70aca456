/*
 * Hands out per-thread scratch arrays and mutable block positions from fixed rings of 16, 16 and 8
 * entries. Each ring cycles a per-thread head with a mask instead of tracking returns, and
 * resetFrame rewinds all three heads to slot 0.
 */
package com.dorvevel.engine.util;

import net.minecraft.class_2338;

public final class MathPool {

    private MathPool() {}

    private static final ThreadLocal<double[][]> D3_POOL =
            ThreadLocal.withInitial(() -> new double[16][3]);
    private static final ThreadLocal<int[]> D3_HEAD =
            ThreadLocal.withInitial(() -> new int[]{0});

    public static double[] borrowDouble3() {
        // Masking with 0xF wraps the 17th borrow back to slot 0, so a held array is handed out
        // again after 16 more borrows on the same thread; contents are not cleared.
        return D3_POOL.get()[D3_HEAD.get()[0]++ & 0xF];
    }

    private static final ThreadLocal<int[][]> I3_POOL =
            ThreadLocal.withInitial(() -> new int[16][3]);
    private static final ThreadLocal<int[]> I3_HEAD =
            ThreadLocal.withInitial(() -> new int[]{0});

    public static int[] borrowInt3() {
        return I3_POOL.get()[I3_HEAD.get()[0]++ & 0xF];
    }

    private static final ThreadLocal<class_2338.class_2339[]> MPOS_POOL =
            ThreadLocal.withInitial(() -> {
                class_2338.class_2339[] pool =
                        new class_2338.class_2339[8];
                for (int i = 0; i < pool.length; i++)
                    pool[i] = new class_2338.class_2339();
                return pool;
            });
    private static final ThreadLocal<int[]> MPOS_HEAD =
            ThreadLocal.withInitial(() -> new int[]{0});

    public static class_2338.class_2339 borrowMutablePos() {
        return MPOS_POOL.get()[MPOS_HEAD.get()[0]++ & 7];
    }

    public static void resetFrame() {
        D3_HEAD.get()[0]   = 0;
        I3_HEAD.get()[0]   = 0;
        MPOS_HEAD.get()[0] = 0;
    }
}
