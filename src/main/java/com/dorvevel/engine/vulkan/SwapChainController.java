package com.dorvevel.engine.vulkan;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the Vulkan swapchain configuration:
 *
 *  - Triple buffering (VK_PRESENT_MODE_MAILBOX_KHR) for Vulkan 1.2+
 *  - VK_PRESENT_MODE_FIFO (V-Sync, double buffering) for 1.1
 *  - Frames-ahead hint per tier and a rolling frame-time average
 */
public final class SwapChainController {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/swapchain");

    // Vulkan present mode constants (matching VkPresentModeKHR)
    public static final int VK_PRESENT_MODE_IMMEDIATE    = 0;   // No V-Sync, tearing
    public static final int VK_PRESENT_MODE_MAILBOX       = 1;   // Triple buffer, low latency
    public static final int VK_PRESENT_MODE_FIFO          = 2;   // V-Sync (always available)
    public static final int VK_PRESENT_MODE_FIFO_RELAXED  = 3;   // V-Sync, tearing on late frame

    /**
     * -1 in either preference means no preference. presentModeName() reports a -1 present mode as
     * DEFAULT.
     */
    private static int preferredImageCount = -1;       // -1 = not configured
    private static int preferredPresentMode = -1;
    private static int framesAhead = 0;
    private static boolean configured = false;

    // Frame timing ring buffer
    private static final int RING_SIZE = 32;
    /**
     * Invariant: frameSumNs always equals the sum of frameTimesNs, so the average costs O(1) per
     * frame. Every write to a slot must adjust the sum by the same difference.
     */
    private static final long[] frameTimesNs = new long[RING_SIZE];
    private static int ringHead = 0;
    private static long frameSumNs = 0L;

    private SwapChainController() {}

    // ── Configuration ─────────────────────────────────────────────────────────

    /**
     * Configure swapchain parameters based on detected Vulkan tier.
     * Only the first call takes effect until {@link #reset()}.
     */
    public static void configure(VulkanProbe.VulkanSupport tier) {
        // Set before the switch, so an unrecognised tier also counts as configured. Its -1/-1/0
        // values then stick, and later calls are ignored until reset().
        if (configured) return;
        configured = true;

        // Known tiers overwrite both preferences. Any overridePresentMode or overrideImageCount
        // call made before this point is lost, so apply overrides afterwards.
        switch (tier) {
            case VULKAN_1_3 -> {
                // 1.3: MAILBOX; 3-image swap chain
                preferredImageCount  = 3;
                preferredPresentMode = VK_PRESENT_MODE_MAILBOX;
                framesAhead          = 3;
                LOGGER.info("[DorvevelEngine/SwapChain] 1.3 → MAILBOX (3-buffer, {} frames ahead)", framesAhead);
            }
            case VULKAN_1_2 -> {
                // 1.2: MAILBOX; 3-image swap chain
                preferredImageCount  = 3;
                preferredPresentMode = VK_PRESENT_MODE_MAILBOX;
                framesAhead          = 2;
                LOGGER.info("[DorvevelEngine/SwapChain] 1.2 → MAILBOX (3-buffer, {} frames ahead)", framesAhead);
            }
            case VULKAN_1_1 -> {
                // 1.1: FIFO (V-Sync) with a 2-image swap chain
                preferredImageCount  = 2;
                preferredPresentMode = VK_PRESENT_MODE_FIFO;
                framesAhead          = 1;
                LOGGER.info("[DorvevelEngine/SwapChain] 1.1 → FIFO (2-buffer V-Sync, {} frames ahead)", framesAhead);
            }
            default -> {
                preferredImageCount  = -1;
                preferredPresentMode = -1;
                framesAhead          = 0;
            }
        }
    }

    /**
     * Configure from raw API version.
     *
     * @param apiVersion  Vulkan instance API version bitmask
     */
    public static void configureFromApiVersion(int apiVersion) {
        // Checked here too, so a repeat call skips the tier mapping entirely.
        if (configured) return;
        VulkanProbe.VulkanSupport tier;
        // Thresholds are tested highest first. Any value below the 1.2 threshold, including 0, is
        // treated as 1.1 rather than rejected.
        if      (apiVersion >= VulkanInitializer.VK_API_VER_1_3) tier = VulkanProbe.VulkanSupport.VULKAN_1_3;
        else if (apiVersion >= VulkanInitializer.VK_API_VER_1_2) tier = VulkanProbe.VulkanSupport.VULKAN_1_2;
        else                               tier = VulkanProbe.VulkanSupport.VULKAN_1_1;
        configure(tier);
    }

    /** Manually overrides the present mode; values outside 0..3 are ignored. */
    public static void overridePresentMode(int mode) {
        // Overrides ignore the configured flag and leave isConfigured() unchanged. A later
        // configure() with a known tier replaces them.
        if (mode < VK_PRESENT_MODE_IMMEDIATE || mode > VK_PRESENT_MODE_FIFO_RELAXED) return;
        preferredPresentMode = mode;
        LOGGER.info("[DorvevelEngine/SwapChain] Present mode manually overridden → {}", presentModeName());
    }

    /** Manually overrides the swap-chain image count; values outside 1..4 are ignored. */
    public static void overrideImageCount(int count) {
        if (count < 1 || count > 4) return;
        preferredImageCount = count;
        LOGGER.info("[DorvevelEngine/SwapChain] Image count manually overridden → {}", count);
    }

    // ── Per-frame hooks ───────────────────────────────────────────────────────

    /** Call at the very start of each render frame (before any GPU work). */
    public static void onFrameBegin() {
    }

    /** Records the duration of the finished frame in the timing ring buffer. */
    public static void onFrameEnd(long frameNs) {
        // The evicted value must be subtracted before its slot is overwritten. Swapping these
        // lines would subtract the new value instead and leave the old one in the sum.
        frameSumNs -= frameTimesNs[ringHead];
        frameTimesNs[ringHead] = frameNs;
        frameSumNs += frameNs;
        // Wraps 31 back to 0.
        ringHead = (ringHead + 1) % RING_SIZE;
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    /** Preferred swap-chain image count (-1 = driver default). */
    public static int getPreferredImageCount() {
        return preferredImageCount;
    }

    /** Preferred Vulkan present mode constant. */
    public static int getPreferredPresentMode() {
        return preferredPresentMode;
    }

    public static int getFramesAhead() {
        return framesAhead;
    }

    public static boolean isConfigured() {
        return configured;
    }

    /** Average frame time over the last {@value RING_SIZE} frames in milliseconds. */
    public static float getAverageFrameMs() {
        // Always divides by RING_SIZE, even before 32 frames have been recorded. After 8 frames of
        // 16 ms it reports 4 ms; with all 32 slots at 16 666 667 ns it reports about 16.67 ms.
        return (frameSumNs / (float) RING_SIZE) / 1_000_000f;
    }

    public static String presentModeName() {
        return switch (preferredPresentMode) {
            case VK_PRESENT_MODE_IMMEDIATE   -> "IMMEDIATE";
            case VK_PRESENT_MODE_MAILBOX     -> "MAILBOX";
            case VK_PRESENT_MODE_FIFO        -> "FIFO";
            case VK_PRESENT_MODE_FIFO_RELAXED -> "FIFO_RELAXED";
            default                          -> "DEFAULT";
        };
    }

    // ── Window / Swapchain state tracking ────────────────────────────────────
    //
    // The current swapchain image dimensions are tracked here so other code
    // can query them without holding a reference to the window.

    private static int swapchainWidth  = 0;
    private static int swapchainHeight = 0;

    /**
     * Called when the window framebuffer is resized.
     * Non-positive sizes are ignored.
     */
    public static void onWindowResize(int width, int height) {
        // This method and notifySwapchainCreated write the same pair. Whichever runs last defines
        // the reported extent.
        if (width <= 0 || height <= 0) return;
        swapchainWidth  = width;
        swapchainHeight = height;
        LOGGER.info("[DorvevelEngine/SwapChain] Window resized → {}×{}", width, height);
    }

    /**
     * Called after the swapchain is created or recreated so that other components
     * can query the current extent without needing a native Vulkan query.
     */
    public static void notifySwapchainCreated(int width, int height) {
        if (width <= 0 || height <= 0) return;
        swapchainWidth  = width;
        swapchainHeight = height;
        LOGGER.info("[DorvevelEngine/SwapChain] Swapchain extent recorded → {}×{}", width, height);
    }

    /** Most recently reported swapchain width in pixels. 0 if unknown. */
    public static int getSwapchainWidth()  { return swapchainWidth; }

    /** Most recently reported swapchain height in pixels. 0 if unknown. */
    public static int getSwapchainHeight() { return swapchainHeight; }

    /** Reset all state to the unconfigured defaults. */
    public static void reset() {
        configured           = false;
        preferredImageCount  = -1;
        preferredPresentMode = -1;
        framesAhead          = 0;
        ringHead             = 0;
        frameSumNs           = 0L;
        swapchainWidth       = 0;
        swapchainHeight      = 0;
        // The slots are cleared together with frameSumNs to keep the sum invariant. Clearing only
        // one would skew every later average.
        Arrays.fill(frameTimesNs, 0L);
    }
}
