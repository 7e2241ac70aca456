package com.dorvevel.engine.vulkan;

import java.nio.LongBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.lwjgl.vulkan.VkSemaphoreCreateInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame Sync — manages the three core synchronisation primitives per frame:
 *
 *   imageAvailable  semaphore
 *   renderFinished  semaphore
 *   inFlight        fence     — waited on before the frame slot is reused
 *
 * Uses FRAMES_IN_FLIGHT = 2 frame slots.
 *
 * Lifecycle:
 *   VulkanFrameSync.init()
 *   VulkanFrameSync.waitForCurrentFrame()  ← at the start of a frame
 *   VulkanFrameSync.advanceFrame()         ← at the end of a frame
 *   VulkanFrameSync.destroy()
 */
public final class VulkanFrameSync {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/framesync");

    /**
     * currentFrame cycles 0, 1, 0, 1…; each slot has its own two semaphores and fence.
     */
    public static final int FRAMES_IN_FLIGHT = 2;

    // Per-frame sync objects
    private static long[] imageAvailableSemaphores = new long[FRAMES_IN_FLIGHT];
    private static long[] renderFinishedSemaphores = new long[FRAMES_IN_FLIGHT];
    private static long[] inFlightFences            = new long[FRAMES_IN_FLIGHT];

    private static int    currentFrame   = 0;
    private static boolean initialised   = false;

    // Stats
    private static final AtomicInteger frameCount
        = new AtomicInteger(0);

    private VulkanFrameSync() {}

    // ── Init ──────────────────────────────────────────────────────────────────

    public static void init() {
        if (initialised) return;
        // Returns with initialised still false, so every other method here stays a no-op.
        if (!VulkanInitializer.isVulkanAvailable()) {
            LOG.info("[DorvevelEngine/FrameSync] Vulkan unavailable — sync objects skipped.");
            return;
        }

        VkDevice device = VulkanInitializer.getLwjglDevice();
        if (device == null) return;

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkSemaphoreCreateInfo semCI = VkSemaphoreCreateInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_SEMAPHORE_CREATE_INFO);

            VkFenceCreateInfo fenceCI = VkFenceCreateInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_FENCE_CREATE_INFO)
                .flags(VK10.VK_FENCE_CREATE_SIGNALED_BIT); // Start signalled so first wait passes

            LongBuffer pLong = stack.mallocLong(1);

            for (int i = 0; i < FRAMES_IN_FLIGHT; i++) {
                // A failure throws with initialised still false; objects already created stay in
                // the arrays and destroy() will not free them.
                if (VK10.vkCreateSemaphore(device, semCI, null, pLong) != VK10.VK_SUCCESS)
                    throw new RuntimeException("Failed imageAvailableSemaphore " + i);
                imageAvailableSemaphores[i] = pLong.get(0);

                if (VK10.vkCreateSemaphore(device, semCI, null, pLong) != VK10.VK_SUCCESS)
                    throw new RuntimeException("Failed renderFinishedSemaphore " + i);
                renderFinishedSemaphores[i] = pLong.get(0);

                if (VK10.vkCreateFence(device, fenceCI, null, pLong) != VK10.VK_SUCCESS)
                    throw new RuntimeException("Failed inFlightFence " + i);
                inFlightFences[i] = pLong.get(0);
            }
        }

        initialised = true;
        LOG.info("[DorvevelEngine/FrameSync] {} frames-in-flight sync objects created.", FRAMES_IN_FLIGHT);
    }

    // ── Per-frame control ─────────────────────────────────────────────────────

    /**
     * Wait for the GPU to finish with the current frame's fence. It is not reset here: nothing
     * submits work that would signal it again.
     */
    public static void waitForCurrentFrame() {
        if (!initialised) return;

        VkDevice device = VulkanInitializer.getLwjglDevice();
        if (device == null) return;

        // Long.MAX_VALUE ns is about 292 years, so this waits with no practical timeout.
        VK10.vkWaitForFences(device, inFlightFences[currentFrame], true, Long.MAX_VALUE);
    }

    /**
     * Advance to the next frame slot.
     */
    public static void advanceFrame() {
        // Getters read currentFrame, so fetch this frame's semaphores and fence before calling
        // this.
        currentFrame = (currentFrame + 1) % FRAMES_IN_FLIGHT;
        // Counts every advance, even when sync objects were never created.
        frameCount.incrementAndGet();
    }

    // ── Teardown ──────────────────────────────────────────────────────────────

    public static void destroy() {
        if (!initialised) return;

        VkDevice device = VulkanInitializer.getLwjglDevice();
        // With no device it returns with initialised still true and the handles kept.
        if (device == null) return;

        for (int i = 0; i < FRAMES_IN_FLIGHT; i++) {
            VK10.vkDestroySemaphore(device, imageAvailableSemaphores[i], null);
            VK10.vkDestroySemaphore(device, renderFinishedSemaphores[i], null);
            VK10.vkDestroyFence    (device, inFlightFences[i],            null);
        }

        // The arrays keep the destroyed handles, and getters return them until init() overwrites
        // them.
        initialised = false;
        LOG.info("[DorvevelEngine/FrameSync] Sync objects destroyed. Total frames rendered: {}",
            frameCount.get());
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public static int  getCurrentFrame()               { return currentFrame; }
    public static long getImageAvailableSemaphore()    { return imageAvailableSemaphores[currentFrame]; }
    public static long getRenderFinishedSemaphore()    { return renderFinishedSemaphores[currentFrame]; }
    public static long getInFlightFence()              { return inFlightFences[currentFrame]; }
    public static boolean isInitialised()              { return initialised; }
    public static int  getTotalFrames()                { return frameCount.get(); }
}
