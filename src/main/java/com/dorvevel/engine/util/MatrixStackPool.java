package com.dorvevel.engine.util;

import net.minecraft.class_4587;

/**
 * Thread-local pool of MatrixStacks — reduces GC pressure in the render pipeline.
 *
 * Usage:
 *   MatrixStack poseStack = MatrixStackPool.borrow();
 *   // ... use poseStack ...
 *   MatrixStackPool.returnStack(poseStack);
 */
public final class MatrixStackPool {

    // 32 slots, all allocated up front per thread
    private static final int POOL_SIZE = 32;

    /**
     * Each thread owns its own 32 stacks, so no locking is needed.
     */
    private static final ThreadLocal<class_4587[]> pool =
            ThreadLocal.withInitial(() -> {
                class_4587[] p = new class_4587[POOL_SIZE];
                for (int i = 0; i < POOL_SIZE; i++) p[i] = new class_4587();
                return p;
            });

    private static final ThreadLocal<int[]> head =
            ThreadLocal.withInitial(() -> new int[]{0});

    private static final ThreadLocal<int[]> borrowCount =
            ThreadLocal.withInitial(() -> new int[]{0});

    // Fallback allocation counter — diagnostic only
    private static volatile int fallbackAllocs = 0;

    private MatrixStackPool() {}

    /**
     * Returns a pooled MatrixStack, or a fresh one if the slot is empty.
     *
     * Overflow cycles slots with modulo. Poisoned entry regenerates silently.
     */
    public static class_4587 borrow() {
        int[]          h    = head.get();
        class_4587[] p  = pool.get();
        int            slot = h[0];
        // The head advances round-robin whether or not stacks were returned, so a slot is reused
        // only when the head cycles back to it.
        h[0] = (slot + 1) % POOL_SIZE;

        class_4587 ms = p[slot];
        // The slot is still on loan from an earlier borrow. A fresh stack is allocated outside the
        // pool and counted as a fallback.
        if (ms == null) {
            fallbackAllocs++;
            return new class_4587();
        }

        // A null slot marks the stack as on loan, and returnStack fills null slots.
        p[slot] = null;

        // Poisoned entry check: if resetStack() throws because the stack is
        // in a bad state, regenerate the slot rather than handing the corrupt
        // stack to the caller.
        try {
            resetStack(ms);
        } catch (Exception ignored) {
            // The slot gets a new stack, the caller gets a separate new one, and the bad stack is
            // discarded.
            p[slot] = new class_4587();
            fallbackAllocs++;
            return new class_4587();
        }

        // Only pooled stacks are counted here. Fallbacks are counted separately.
        borrowCount.get()[0]++;
        return ms;
    }

    /**
     * Returns a MatrixStack to the first free slot of the pool.
     */
    public static void returnStack(class_4587 ms) {
        if (ms == null) return;
        class_4587[] p = pool.get();

        // Walk forward from slot 0 to find a free slot
        for (int i = 0; i < POOL_SIZE; i++) {
            if (p[i] == null) {
                p[i] = ms;
                return;
            }
        }
        // Pool full — return is dropped (stack discarded, GC collects it)
        // This means more borrows than returns happened — caller bug
    }

    /**
     * Verifies the stack still has a valid top entry, then pops it back to its base entry and
     * loads the identity, so a borrower never gets an earlier borrower's transforms.
     */
    private static void resetStack(class_4587 ms) {
        try {
            // class_4587.method_23760() = last() — returns top Entry.
            // If this throws, the stack is in a poisoned/empty state.
            ms.method_23760();  // Verifies stack is valid
            // method_22911() = isEmpty(), true at the base entry; method_34426() = loadIdentity().
            while (!ms.method_22911()) ms.method_22909();
            ms.method_34426();
        } catch (Exception e) {
            throw new IllegalStateException("MatrixStack pool entry in bad state");
        }
    }

    /**
     * Drains the per-frame borrow count and refills slots nulled by fallback.
     * Call once per frame before rendering starts.
     */
    public static void resetFrame() {
        // After this every slot is full, so stacks still on loan that are returned later are
        // dropped.
        borrowCount.get()[0] = 0;
        // Ensure no slots were left null by previous frame's fallback allocations
        class_4587[] p = pool.get();
        for (int i = 0; i < POOL_SIZE; i++) {
            if (p[i] == null) p[i] = new class_4587();
        }
    }

    public static int getBorrowCount()   { return borrowCount.get()[0]; }
    public static int getFallbackCount() { return fallbackAllocs; }
}
