/*
 * Counts entities per frame in an atomic counter: beginFrame resets it, increment raises it, and
 * isOverBudget reports true once the count reaches the caller's maximum.
 */
package com.dorvevel.engine.entity;

import java.util.concurrent.atomic.AtomicInteger;

public final class EntityFrameBudget {

    private static final AtomicInteger frameEntityCount = new AtomicInteger(0);

    private EntityFrameBudget() {}

    public static void beginFrame() {
        frameEntityCount.set(0);
    }

    public static void increment() {
        frameEntityCount.incrementAndGet();
    }

    public static boolean isOverBudget(int budgetMax) {
        return frameEntityCount.get() >= budgetMax;
    }

    public static int getCount() {
        return frameEntityCount.get();
    }
}
