package com.dorvevel.engine.vulkan;

import com.dorvevel.engine.util.GpuTier;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime feature-capability matrix for Vulkan 1.1 – 1.4.
 *
 * Populated once by init().
 * All engine modules check these booleans before enabling GPU-specific paths.
 *
 * ┌────────────────────────────────────────────────────────────────────────┐
 * │ Feature               │ Min Version │ Benefit                         │
 * ├────────────────────────────────────────────────────────────────────────┤
 * │ Push Constants        │ 1.1         │ Zero-alloc per-frame data       │
 * │ Subgroup Operations   │ 1.1         │ GPU-side warp reductions        │
 * │ Timeline Semaphores   │ 1.2         │ Replaces per-frame fences       │
 * │ Buffer Device Address │ 1.2         │ BDA pointers in shaders         │
 * │ Draw Indirect Count   │ 1.2         │ GPU-driven culling w/ count     │
 * │ Host Query Reset      │ 1.2         │ GPU timer queries               │
 * │ Dynamic Rendering     │ 1.3         │ Drops RenderPass objects        │
 * │ Synchronization2      │ 1.3         │ Cleaner pipeline barriers       │
 * │ Inline Uniform Blocks │ 1.3         │ Eliminates UBO descriptor sets  │
 * │ Maintenance4          │ 1.3         │ Relaxes allocation layouts      │
 * │ Push Descriptors      │ 1.4         │ Descriptor push w/o pool       │
 * │ Global Priority Queue │ 1.4         │ Realtime GFX queue scheduling   │
 * └────────────────────────────────────────────────────────────────────────┘
 */
public final class VulkanCapabilities {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/vkcaps");

    // ── Version constants (VK_MAKE_API_VERSION helpers) ──────────────────────
    public static final int VK_API_1_0 = (1 << 22) | (0 << 12) | 0;
    /**
     * Layout follows VK_MAKE_API_VERSION: major from bit 22 up, minor in bits 12–21, patch in the
     * low 12 bits. Example: 1.2 = 4194304 + 8192 = 0x402000. Patch is 0, so any 1.2.x value still
     * compares >= VK_API_1_2.
     */
    public static final int VK_API_1_1 = (1 << 22) | (1 << 12) | 0;
    public static final int VK_API_1_2 = (1 << 22) | (2 << 12) | 0;
    public static final int VK_API_1_3 = (1 << 22) | (3 << 12) | 0;
    public static final int VK_API_1_4 = (1 << 22) | (4 << 12) | 0;

    // ── Runtime state ─────────────────────────────────────────────────────────
    private static int detectedApiVersion = 0;
    private static String versionLabel = "NONE";
    /**
     * Set by the first init call; later calls return at once, whatever version they pass.
     */
    private static boolean initialised = false;

    // ── Vulkan 1.1 features — baseline for all modern Vulkan ─────────────────
    public static boolean gpuBatching          = false;
    public static boolean gpuInstancing        = false;
    public static boolean pushConstants        = false;  // 1.1 core
    public static boolean descriptorCaching    = false;
    public static boolean subgroupOps          = false;  // 1.1 core
    public static boolean persistentBuffers    = false;

    // ── Vulkan 1.2 features ───────────────────────────────────────────────────
    public static boolean timelineSemaphores   = false;  // 1.2 core
    public static boolean bufferDeviceAddress  = false;  // 1.2 core
    public static boolean drawIndirectCount    = false;  // 1.2 core
    public static boolean hostQueryReset       = false;  // 1.2 core

    // ── Vulkan 1.3 features ───────────────────────────────────────────────────
    public static boolean dynamicRendering     = false;  // 1.3 core
    public static boolean synchronization2     = false;  // 1.3 core
    public static boolean inlineUniformBlocks  = false;  // 1.3 core
    public static boolean maintenance4         = false;  // 1.3 core

    // ── Vulkan 1.4 features ───────────────────────────────────────────────────
    public static boolean pushDescriptors      = false;  // 1.4 promoted
    public static boolean globalPriorityQueue  = false;  // 1.4 promoted

    // ── OpenGL fallback flags (Vulkan absent) ─────────────────────────────────
    public static boolean ssboAvailable        = false;
    public static boolean mdiAvailable         = false;
    public static boolean instancedArrays      = false;

    private VulkanCapabilities() {}

    /**
     * Fills the capability flags once.
     * @param reportedApiVersion the VK_API_VERSION_1_x constant from instance creation
     */
    public static void init(int reportedApiVersion) {
        // Marked before any probing, so an exception part-way still leaves init as done and it is
        // never retried.
        if (initialised) return;
        initialised = true;

        // Use the version already detected by VulkanInitializer if available
        int engineVer = VulkanInitializer.getVulkanApiVersion();
        // This only feeds getApiVersion and the isAtLeast1x checks; every feature flag below reads
        // reportedApiVersion.
        detectedApiVersion = (engineVer > 0) ? engineVer : reportedApiVersion;

        // Anything below 1.1, including 0, takes the OpenGL-only path and leaves every Vulkan flag
        // false.
        boolean hasVulkan = (reportedApiVersion >= VK_API_1_1);

        if (!hasVulkan) {
            // GL-mode: check for GL extensions
            probeOpenGLFallback();
            LOG.info("[DorvevelEngine/VkCaps] No Vulkan → OpenGL feature set: mdi={} instancing={} ssbo={}",
                mdiAvailable, instancedArrays, ssboAvailable);
            return;
        }

        // ── Vulkan 1.1 baseline ──────────────────────────────────────────────
        gpuBatching       = true;
        gpuInstancing     = true;
        pushConstants     = true;
        descriptorCaching = true;
        // Off on mobile GPUs even when 1.1 is reported; globalPriorityQueue follows the same rule
        // at 1.4.
        subgroupOps       = !GpuTier.isMobile();
        persistentBuffers = true;
        // The version blocks are cumulative; versionLabel ends as the highest one matched, e.g.
        // "1.3" for a 1.3.x device.
        versionLabel      = "1.1";
        LOG.info("[DorvevelEngine/VkCaps] Vulkan 1.1 features enabled");

        // ── Vulkan 1.2 ───────────────────────────────────────────────────────
        if (reportedApiVersion >= VK_API_1_2) {
            timelineSemaphores  = true;
            bufferDeviceAddress = true;
            drawIndirectCount   = true;
            hostQueryReset      = true;
            versionLabel        = "1.2";
            LOG.info("[DorvevelEngine/VkCaps] Vulkan 1.2 features enabled");
        }

        // ── Vulkan 1.3 ───────────────────────────────────────────────────────
        if (reportedApiVersion >= VK_API_1_3) {
            dynamicRendering    = true;
            synchronization2    = true;
            inlineUniformBlocks = true;
            maintenance4        = true;
            versionLabel        = "1.3";
            LOG.info("[DorvevelEngine/VkCaps] Vulkan 1.3 features enabled");
        }

        // ── Vulkan 1.4 ───────────────────────────────────────────────────────
        if (reportedApiVersion >= VK_API_1_4) {
            pushDescriptors     = true;
            globalPriorityQueue = !GpuTier.isMobile();
            versionLabel        = "1.4";
            LOG.info("[DorvevelEngine/VkCaps] Vulkan 1.4 features enabled");
        }

        // Also probe GL fallbacks even under Vulkan
        probeOpenGLFallback();
        LOG.info("[DorvevelEngine/VkCaps] Final caps — vk={} batching={} instancing={} dynRender={} sync2={} mdi={} ssbo={}",
            versionLabel, gpuBatching, gpuInstancing, dynamicRendering, synchronization2,
            mdiAvailable, ssboAvailable);
    }

    private static void probeOpenGLFallback() {
        try {
            String ext = "";
            // Join the GL extension names one by one (a core context has no single extension
            // string); on failure it stays empty
            try {
                ext = String.join(" ", java.util.stream.IntStream.range(0, GL11C.glGetInteger(GL30C.GL_NUM_EXTENSIONS))
                        .mapToObj(i -> GL30C.glGetStringi(GL11C.GL_EXTENSIONS, i)).toList());
            } catch (Throwable ignored) {}

            // Either the ARB or the EXT name is enough; matching is by substring of the
            // space-separated list.
            mdiAvailable    = ext.contains("GL_ARB_multi_draw_indirect")
                           || ext.contains("GL_EXT_multi_draw_indirect");
            instancedArrays = ext.contains("GL_ARB_instanced_arrays")
                           || ext.contains("GL_EXT_instanced_arrays");
            ssboAvailable   = ext.contains("GL_ARB_shader_storage_buffer_object")
                           || ext.contains("GL_EXT_shader_storage_buffer_object");

            // MDI alone also turns on the generic batching and instancing flags, so hasBatching()
            // can be true with no Vulkan at all.
            if (mdiAvailable) { gpuBatching = true; gpuInstancing = true; }
        } catch (Throwable t) {
            LOG.warn("[DorvevelEngine/VkCaps] GL extension probe failed: {}", t.getMessage());
        }
    }

    public static String getVersionLabel() { return versionLabel; }
    public static int getApiVersion() { return detectedApiVersion; }

    public static boolean isAtLeast11() { return detectedApiVersion >= VK_API_1_1 || gpuBatching; }
    /**
     * These compare the detected version, which may come from VulkanInitializer rather than the
     * init argument.
     */
    public static boolean isAtLeast12() { return detectedApiVersion >= VK_API_1_2; }
    public static boolean isAtLeast13() { return detectedApiVersion >= VK_API_1_3; }
    public static boolean isAtLeast14() { return detectedApiVersion >= VK_API_1_4; }

    /** True when any batching path is available (Vulkan or MDI OpenGL). */
    public static boolean hasBatching() { return gpuBatching || mdiAvailable; }

    /** True when any instancing path is available. */
    public static boolean hasInstancing() { return gpuInstancing || instancedArrays; }
}
