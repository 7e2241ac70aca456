/*
 * Detects what one Vulkan physical device can do and exposes the result as a lazily created
 * singleton. A single probe, through either probe or probeFromApiVersion, sets the tier from the
 * API version, fills extension flags, limits and features from LWJGL queries, and then clamps the
 * flags by tier. When there is no handle, no Vulkan classes, or the queries throw, the flags come
 * from conservative fallback defaults instead. The first probe call wins because both entry points
 * share the probed flag. After that, callers only read the getters, and reset discards the
 * instance so a fresh, unprobed one can be built.
 */
package com.dorvevel.engine.vulkan;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkMemoryHeap;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vulkan Feature Manager — probes device extensions at runtime and exposes
 * capability flags to the rest of DorvevelEngine. Uses LWJGL-native types when
 * the Vulkan LWJGL module is present on the classpath; falls back to safe
 * conservative defaults for legacy / GL hybrid GPUs.
 */
public final class VulkanFeatureManager {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/features");
    /**
     * Created on the first get() call; reset() clears it so the next get() returns a new instance
     * with every flag back at its initial value.
     */
    private static VulkanFeatureManager INSTANCE = null;

    // ── Capability flags ──────────────────────────────────────────────────────
    private VulkanTier tier = VulkanTier.LEGACY;
    /**
     * Packed Vulkan version (major in bits 22 and up, minor in bits 12–21), compared against
     * version constants by the probes and decoded in apiVersionString.
     */
    private int apiVersion = 0;

    // Extensions / features
    private boolean extMdi = false;
    /**
     * Set only from VK_EXT_descriptor_indexing, with no core-version shortcut.
     */
    private boolean extBindlessTextures = false;
    private boolean extDynamicRendering = false;
    private boolean extPushDescriptors = false;
    private boolean extHostImageCopy = false;
    private boolean extMaintenance5 = false;
    private boolean extMaintenance6 = false;
    private boolean extBufferDeviceAddr = false;
    private boolean extTimelineSem = false;
    private boolean extSync2 = false;
    private boolean extMemoryBudget = false;
    private boolean extDedicatedAlloc = false;

    // Limits
    private int maxPushConstants = 128;       // Vulkan spec minimum
    private int maxDescriptorSets = 4;
    private long deviceLocalHeapBytes = 0;
    private float timestampPeriod = 0;        // ns per tick

    // Feature booleans (Vulkan 1.x extended features)
    private boolean hasGeometryShader = false;
    private boolean hasPipelineStats = false;

    private boolean probed = false;

    private VulkanFeatureManager() {}

    public static VulkanFeatureManager get() {
        if (INSTANCE == null) INSTANCE = new VulkanFeatureManager();
        return INSTANCE;
    }
    public static void reset() { INSTANCE = null; }

    // ── Probe ─────────────────────────────────────────────────────────────────

    public synchronized void probe(long physicalDeviceHandle, int detectedApi) {
        if (probed) return;
        // Set before any work, so a probe that fails and falls back is never retried on this
        // instance.
        probed = true;
        this.apiVersion = detectedApi;
        this.tier = VulkanTier.fromApiVersion(detectedApi);

        LOG.info("[DorvevelEngine/Features] Probing device handle=0x{} api=0x{}",
            Long.toHexString(physicalDeviceHandle), Integer.toHexString(detectedApi));

        // A zero API version is treated the same as a missing handle, and no device call is made.
        if (physicalDeviceHandle == 0L || detectedApi == 0) {
            LOG.warn("[DorvevelEngine/Features] No device handle — using LEGACY safe defaults");
            applyFallbackDefaults();
            return;
        }

        // Attempt real probe using LWJGL classes (only present when Vulkan LWJGL on classpath)
        if (!classExists("org.lwjgl.vulkan.VkPhysicalDeviceProperties")) {
            LOG.warn("[DorvevelEngine/Features] LWJGL Vulkan not on classpath — LEGACY mode");
            applyFallbackDefaults();
            return;
        }

        // Catches Throwable rather than Exception, so linkage or native-library errors from LWJGL
        // also end in the fallback defaults.
        try {
            // This is only reached when Vulkan LWJGL module is on classpath
            VkPhysicalDevice pd =
                new VkPhysicalDevice(physicalDeviceHandle,
                    VulkanInitializer.lwjglInstance != null
                        ? VulkanInitializer.lwjglInstance : null);

            if (pd == null) { applyFallbackDefaults(); return; }

            // Query extensions, limits and features via LWJGL
            probeExtensions(pd);
            // Each sub-probe catches its own failures, so a failure in one leaves its values at
            // their previous state while the others still run.
            probeProperties(pd);
            probeFeatures(pd);

            // Runs last so the tier limits override whatever the extension enumeration reported.
            applyTierGating();

            LOG.info("[DorvevelEngine/Features] Tier={} mdi={} bindless={} dynRender={} pushDesc={} hostCopy={} maint5={}",
                tier, extMdi, extBindlessTextures, extDynamicRendering,
                extPushDescriptors, extHostImageCopy, extMaintenance5);

        } catch (Throwable t) {
            LOG.error("[DorvevelEngine/Features] Probe failed ({}), using safe defaults", t.getMessage());
            // Overwrites any extension flags the sub-probes had already set, but leaves limits
            // such as deviceLocalHeapBytes and timestampPeriod as they were.
            applyFallbackDefaults();
        }
    }

    /** Probe from VK_API_VERSION only (no device handle) for lightweight detection */
    public synchronized void probeFromApiVersion(int apiVer) {
        // Shares the probed flag with probe(), so whichever of the two runs first decides the
        // result.
        if (probed) return;
        probed = true;
        this.apiVersion = apiVer;
        this.tier = VulkanTier.fromApiVersion(apiVer);
        // No device is queried here: the flags come only from the version-based defaults, then
        // pass through the same tier clamp as a full probe.
        applyFallbackDefaults();
        applyTierGating();
        LOG.info("[DorvevelEngine/Features] Lightweight probe: tier={} api=0x{}",
            tier, Integer.toHexString(apiVer));
    }

    // ── Extension enumeration via LWJGL ───────────────────────────────────────

    private void probeExtensions(VkPhysicalDevice pd) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.mallocInt(1);
            // First call of the standard two-call pattern, with a null output buffer, so that only
            // the extension count is written.
            VK11.vkEnumerateDeviceExtensionProperties(
                pd, (String) null, count, null);
            VkExtensionProperties.Buffer props =
                VkExtensionProperties.malloc(count.get(0), stack);
            VK11.vkEnumerateDeviceExtensionProperties(
                pd, (String) null, count, props);

            // Names are copied into a set so each of the checks below is a hash lookup rather than
            // a scan of the native buffer.
            Set<String> exts = new HashSet<>();
            for (VkExtensionProperties p : props) {
                exts.add(p.extensionNameString());
            }

            // For example, a device at API 1.3 that does not list VK_KHR_dynamic_rendering still
            // gets extDynamicRendering = true, because the feature is core in 1.3.
            extBindlessTextures  = exts.contains("VK_EXT_descriptor_indexing");
            // Rule for these flags: true if the extension is listed or the API version already has
            // it in core.
            extDynamicRendering  = exts.contains("VK_KHR_dynamic_rendering") || apiVersion >= org.lwjgl.vulkan.VK13.VK_API_VERSION_1_3;
            extPushDescriptors   = exts.contains("VK_KHR_push_descriptor");
            extHostImageCopy     = exts.contains("VK_EXT_host_image_copy");
            extMaintenance5      = exts.contains("VK_KHR_maintenance5") || apiVersion >= VulkanInitializer.VK_API_VER_1_4;
            extMaintenance6      = exts.contains("VK_KHR_maintenance6") || apiVersion >= VulkanInitializer.VK_API_VER_1_4;
            extBufferDeviceAddr  = exts.contains("VK_KHR_buffer_device_address") || apiVersion >= org.lwjgl.vulkan.VK12.VK_API_VERSION_1_2;
            extTimelineSem       = exts.contains("VK_KHR_timeline_semaphore") || apiVersion >= org.lwjgl.vulkan.VK12.VK_API_VERSION_1_2;
            extSync2             = exts.contains("VK_KHR_synchronization2") || apiVersion >= org.lwjgl.vulkan.VK13.VK_API_VERSION_1_3;
            extMemoryBudget      = exts.contains("VK_EXT_memory_budget");
            // Any device at API 1.1 or higher gets both of these flags whatever it lists.
            extDedicatedAlloc    = exts.contains("VK_KHR_dedicated_allocation") || apiVersion >= VK11.VK_API_VERSION_1_1;
            extMdi               = exts.contains("VK_EXT_multi_draw") || apiVersion >= VK11.VK_API_VERSION_1_1;

            LOG.info("[DorvevelEngine/Features] Extensions: bindless={} dynRender={} pushDesc={} hostCopy={} sync2={} budget={}",
                extBindlessTextures, extDynamicRendering, extPushDescriptors,
                extHostImageCopy, extSync2, extMemoryBudget);
        } catch (Throwable t) {
            LOG.warn("[DorvevelEngine/Features] Extension probe failed: {}", t.getMessage());
        }
    }

    private void probeProperties(VkPhysicalDevice pd) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceProperties props =
                VkPhysicalDeviceProperties.calloc(stack);
            VK11.vkGetPhysicalDeviceProperties(pd, props);
            // Overwrites the 128-byte default with the device's real limit.
            this.maxPushConstants = props.limits().maxPushConstantsSize();
            this.timestampPeriod  = props.limits().timestampPeriod();
            this.hasPipelineStats = props.limits().timestampComputeAndGraphics();

            // Memory properties — find DEVICE_LOCAL heap size
            VkPhysicalDeviceMemoryProperties memProps =
                VkPhysicalDeviceMemoryProperties.calloc(stack);
            VK11.vkGetPhysicalDeviceMemoryProperties(pd, memProps);
            for (int i = 0; i < memProps.memoryHeapCount(); i++) {
                VkMemoryHeap heap = memProps.memoryHeaps(i);
                // Only heaps flagged DEVICE_LOCAL count; host-visible system-memory heaps are
                // skipped.
                if ((heap.flags() & VK11.VK_MEMORY_HEAP_DEVICE_LOCAL_BIT) != 0) {
                    // Keeps the largest single device-local heap rather than the sum. For example,
                    // heaps of 8 GiB and 256 MiB give 8 GiB, which the log line reports as 8192
                    // MB.
                    this.deviceLocalHeapBytes = Math.max(deviceLocalHeapBytes, heap.size());
                }
            }
            LOG.info("[DorvevelEngine/Features] Limits: pushConst={} vramApprox={}MB",
                maxPushConstants, deviceLocalHeapBytes / (1024*1024));
        } catch (Throwable t) {
            LOG.warn("[DorvevelEngine/Features] Properties probe failed: {}", t.getMessage());
        }
    }

    private void probeFeatures(VkPhysicalDevice pd) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceFeatures f =
                VkPhysicalDeviceFeatures.calloc(stack);
            VK11.vkGetPhysicalDeviceFeatures(pd, f);
            // Only the geometry-shader bit is read from the core feature struct.
            this.hasGeometryShader = f.geometryShader();
        } catch (Throwable t) {
            LOG.warn("[DorvevelEngine/Features] Feature probe failed: {}", t.getMessage());
        }
    }

    // ── Fallback / tier gating ────────────────────────────────────────────────

    private void applyFallbackDefaults() {
        extMdi               = true;   // Assume MDI works (desktop OpenGL)
        extBindlessTextures  = false;
        extDynamicRendering  = false;
        extPushDescriptors   = false;
        extHostImageCopy     = false;
        extMaintenance5      = false;
        extMaintenance6      = false;
        // Version-derived guesses: for example, API 1.2 gives BDA and timeline semaphores but not
        // sync2, and API 1.3 gives all three.
        extBufferDeviceAddr  = apiVersion >= VulkanInitializer.VK_API_VER_1_2;
        extTimelineSem       = apiVersion >= VulkanInitializer.VK_API_VER_1_2;
        extSync2             = apiVersion >= VulkanInitializer.VK_API_VER_1_3;
        extMemoryBudget      = false;
        extDedicatedAlloc    = true;   // Assume supported
        maxPushConstants     = 128;     // Vulkan spec minimum
    }

    /**
     * The branches below clamp LEGACY and PRO; any other tier keeps every flag exactly as probed.
     */
    private void applyTierGating() {
        // Force tier-based limits on top of extension probes
        if (tier == VulkanTier.LEGACY) {
            // LEGACY still keeps extMdi, extMemoryBudget and extDedicatedAlloc at their probed or
            // default values.
            extBindlessTextures  = false;
            extDynamicRendering  = false;
            extPushDescriptors   = false;
            extHostImageCopy     = false;
            extMaintenance5      = false;
            extMaintenance6      = false;
            extBufferDeviceAddr  = false;
            extTimelineSem       = false;
            extSync2             = false;
        } else if (tier == VulkanTier.PRO) {
            // PRO cannot use VK 1.4 features
            extPushDescriptors   = extPushDescriptors && apiVersion >= VulkanInitializer.VK_API_VER_1_2;
            // Host image copy and maintenance5/6 are always cleared on PRO, while push descriptors
            // survive only on API 1.2 or higher.
            extHostImageCopy     = false;   // VK_EXT_host_image_copy is VK 1.4 promoted
            extMaintenance5      = false;
            extMaintenance6      = false;
        }
        // ULTRA tier: all probed features are enabled
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public VulkanTier getTier()              { return tier; }
    public int getApiVersion()               { return apiVersion; }
    public boolean isProbed()                { return probed; }

    /**
     * Reports extMdi, which is also true for any device at API 1.1 or higher and in the fallback
     * defaults.
     */
    public boolean supportsIndirectDraw()        { return extMdi; }
    public boolean supportsBindless()            { return extBindlessTextures; }
    public boolean supportsDynamicRendering()    { return extDynamicRendering; }
    public boolean supportsPushDescriptors()     { return extPushDescriptors; }
    public boolean supportsHostImageCopy()       { return extHostImageCopy; }
    public boolean supportsMaintenance5()        { return extMaintenance5; }
    public boolean supportsSync2()               { return extSync2; }
    public boolean supportsBufferDeviceAddr()    { return extBufferDeviceAddr; }
    public boolean supportsTimelineSem()         { return extTimelineSem; }
    public boolean supportsMemoryBudget()        { return extMemoryBudget; }
    public int getMaxPushConstantsBytes()        { return maxPushConstants; }
    public long getDeviceLocalHeapBytes()        { return deviceLocalHeapBytes; }
    public boolean hasGeometryShader()           { return hasGeometryShader; }

    /** Human-readable Vulkan version string */
    public String apiVersionString() {
        // A zero version means no probe has set it, so "Unknown" is returned instead of "Vulkan
        // 0.0".
        if (apiVersion == 0) return "Unknown";
        // For VK_API_1_3 = (1<<22)|(3<<12), the shift by 22 gives 1 and the shift by 12 masked to
        // 10 bits gives 3, so the result is "Vulkan 1.3"; patch bits are dropped.
        int major = (apiVersion >>> 22) & 0x7F;
        int minor = (apiVersion >>> 12) & 0x3FF;
        return "Vulkan " + major + "." + minor;
    }

    /** Limitation labels for UI display */
    public String getLimitationLabel(String feature) {
        // Returns null when the feature has no limitation on this device, and also for any
        // unrecognised feature key.
        return switch (feature) {
            case "bindless"      -> tier == VulkanTier.LEGACY ? "Requires Vulkan 1.2+" : null;
            case "dynamicRender" -> tier == VulkanTier.LEGACY ? "Requires Vulkan 1.3+" : null;
            // The message depends on tier order: tiers whose ordinal is below PRO's report a
            // version requirement, while PRO and above report that the driver lacks the feature.
            case "pushDesc"      -> !extPushDescriptors
                ? (tier.ordinal() < VulkanTier.PRO.ordinal() ? "Requires Vulkan 1.2+" : "Not supported by GPU driver")
                : null;
            case "hostImageCopy" -> tier != VulkanTier.ULTRA ? "Requires Vulkan 1.4" : null;
            case "maint5"        -> tier != VulkanTier.ULTRA ? "Requires Vulkan 1.4" : null;
            default              -> null;
        };
    }

    /** Checks whether a class can be loaded, without initialising it */
    private static boolean classExists(String name) {
        try {
            // Passing false for initialisation means the class's static initialisers do not run
            // just to check that it exists.
            Class.forName(name, false, VulkanFeatureManager.class.getClassLoader());
            // Catching Throwable means linkage errors report the class as missing, just like
            // ClassNotFoundException does.
            return true;
        } catch (Throwable ignored) { return false; }
    }
}
