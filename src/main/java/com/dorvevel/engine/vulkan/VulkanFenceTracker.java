package com.dorvevel.engine.vulkan;

import java.nio.LongBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fence Tracker — waits on previously submitted fences before reusing any
 * resource (command buffers, staging buffers, etc.).
 *
 * Pattern: track each in-flight fence → wait before recording the next batch.
 */
public final class VulkanFenceTracker {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/fencetrk");

    /**
     * Fixed capacity; the 65th track() call blocks in waitAll() before storing its fence.
     */
    private static final int  BATCH_SIZE = 64;

    public static final VulkanFenceTracker INSTANCE = new VulkanFenceTracker();

    // In-flight fence batch
    private final LongBuffer  fencesBuf  = MemoryUtil.memAllocLong(BATCH_SIZE);
    private int               count      = 0;

    // Callback per fence: called when fence signals (free staging buffer etc.)
    private final Runnable[]  resetCallbacks = new Runnable[BATCH_SIZE];
    private final AtomicInteger totalWaits   = new AtomicInteger(0);

    private VulkanFenceTracker() {}

    /**
     * Register a fence with an optional reset callback.
     * If the batch is full, first blocks until all tracked fences signal.
     */
    public synchronized void track(long fence, Runnable onReset) {
        if (count == BATCH_SIZE) waitAll();

        // Ownership passes to the tracker: waitAll destroys every tracked fence, so callers must
        // not destroy or reuse it.
        fencesBuf.put(count, fence);
        resetCallbacks[count] = onReset;
        count++;
    }

    /** Block until ALL tracked fences have signalled, then run callbacks and destroy the fences. */
    public synchronized void waitAll() {
        if (count == 0) return;

        VkDevice device = VulkanInitializer.getLwjglDevice();
        // Without a device the batch is dropped: no wait, no callbacks, no destroy.
        if (device == null) { count = 0; return; }

        // The wait reads from position to limit, so the limit narrows it to tracked fences; it is
        // restored because track() writes by absolute index up to BATCH_SIZE.
        fencesBuf.limit(count);
        VK10.vkWaitForFences(device, fencesBuf, true, Long.MAX_VALUE);
        fencesBuf.limit(BATCH_SIZE);

        for (int i = 0; i < count; i++) {
            if (resetCallbacks[i] != null) {
                // A throwing callback is logged and does not stop the remaining fences from being
                // destroyed.
                try { resetCallbacks[i].run(); }
                catch (Throwable t) { LOG.warn("[DorvevelEngine/FenceTrk] Reset callback error: {}", t.getMessage()); }
                resetCallbacks[i] = null;
            }
            VK10.vkDestroyFence(device, fencesBuf.get(i), null);
        }

        // Counts batches waited on, not fences.
        totalWaits.incrementAndGet();
        count = 0;
    }

    /** Number of fences currently tracked. */
    public synchronized int pending() { return count; }

    public int totalWaits() { return totalWaits.get(); }

    /** Release native memory. */
    public void free() {
        MemoryUtil.memFree(fencesBuf);
    }
}
