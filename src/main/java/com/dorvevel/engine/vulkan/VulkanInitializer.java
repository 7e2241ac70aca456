/*
 * Brings up Vulkan in two phases and publishes the resulting handles and GPU details through
 * static getters. init picks a path from the config and the platform. When Vulkan is not requested
 * it only runs NativeResourceManager.init. On Android it marks the device and Vulkan ready at
 * once, with features probed as 1.1. On desktop it starts a daemon thread that creates the
 * instance, scores and picks a GPU, creates the logical device, queues and command pool, and then
 * sets deviceReady. finishSurfaceInit, called later with a window handle, creates the surface and
 * swapchain and reports readiness to DorvevelEngineCore. A failed instance, device, surface or
 * swapchain step is reported to DorvevelEngineCore and followed by cleanup, which resets the flags
 * so init can run again.
 */
package com.dorvevel.engine.vulkan;

import com.dorvevel.engine.DorvevelEngineCore;
import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.util.GpuTier;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFWVulkan;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.KHRSurface;
import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkLayerProperties;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan11Features;
import org.lwjgl.vulkan.VkQueueFamilyProperties;
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR;
import org.lwjgl.vulkan.VkSurfaceFormatKHR;
import org.lwjgl.vulkan.VkSwapchainCreateInfoKHR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstraps the Vulkan engine.
 *
 * <h3>LWJGL Desktop</h3>
 * <ol>
 *   <li>{@code vkCreateInstance}           — instance with platform extensions</li>
 *   <li>{@code vkEnumeratePhysicalDevices} — GPU selection by score</li>
 *   <li>{@code vkCreateDevice}             — logical device + graphics/present queues</li>
 *   <li>{@code vkCreateSwapchainKHR}       — swapchain (call from {@code finishSurfaceInit})</li>
 * </ol>
 *
 * <h3>Android</h3>
 * <p>LWJGL is <em>not</em> used here; the launcher backend provides Vulkan.
 * This class only:</p>
 * <ul>
 *   <li>Probes the device capabilities via {@link VulkanFeatureManager#probeFromApiVersion}</li>
 *   <li>Calls {@link NativeResourceManager#init()} to verify shaderc / VMA availability</li>
 *   <li>Calls {@link DorvevelEngineCore#markVulkanReady()} once that is done</li>
 * </ul>
 *
 * <h3>Threading</h3>
 * <ul>
 *   <li>{@link #init(long)} — safe to call from any thread; desktop setup runs on a daemon thread.</li>
 *   <li>{@link #finishSurfaceInit(long)} — call once {@link #isDeviceReady()} is true.</li>
 * </ul>
 */
public final class VulkanInitializer {

    /**
     * Every message below also carries its own "[DorvevelEngine/VkEngine]" prefix, so log lines
     * can be filtered by that tag regardless of this logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/vkinit");

    // ── Version constants ─────────────────────────────────────────
    // VK_MAKE_VERSION(major, minor, patch) = (major << 22) | (minor << 12) | patch
    public static final int VK_API_VER_1_1 = (1 << 22) | (1 << 12); // 4 198 400
    /**
     * The minor version sits in bits 12 to 21 and the patch is left at 0, so these compare
     * correctly against VkPhysicalDeviceProperties.apiVersion with plain < and >=. apiVerStr
     * reverses the packing; 4 202 496 prints as "1.2".
     */
    public static final int VK_API_VER_1_2 = (1 << 22) | (2 << 12); // 4 202 496
    public static final int VK_API_VER_1_3 = (1 << 22) | (3 << 12); // 4 206 592
    public static final int VK_API_VER_1_4 = (1 << 22) | (4 << 12); // 4 210 688

    // ── Vulkan handles (raw longs, safe on Android where LWJGL may be absent) ──
    private static long        vkInstance      = 0;
    /**
     * Raw handles stay 0 until the matching create call succeeds, and 0 is the "not created" test
     * used throughout, e.g. in createSwapchain and cleanup. On the Android path none of them is
     * ever set.
     */
    private static long        vkPhysicalDevice = 0;
    private static long        vkLogicalDevice = 0;
    private static long        vkSurface       = 0;
    private static long        vkSwapchain     = 0;
    private static long        vkGraphicsQueue = 0;
    private static long        vkPresentQueue  = 0;
    private static long        vkCommandPool   = 0;

    // ── LWJGL wrapper objects (null on Android) ───────────────────
    /** Package-private for other engine classes. */
    static VkInstance        lwjglInstance   = null;
    /** Package-private for other engine classes. */
    static VkPhysicalDevice  lwjglPhysDevice = null;
    private static VkDevice lwjglDevice     = null;
    /**
     * Public alias of lwjglDevice. It is set in createLogicalDevice and nulled in cleanup together
     * with it.
     */
    public static VkDevice device       = null;

    // ── Metadata ──────────────────────────────────────────────────
    private static String  gpuName          = "unknown";
    private static String  gpuVendor        = "unknown";
    /**
     * Packed API version of the chosen GPU. It is 0 before selection and on Android, and
     * createLogicalDevice reads it to decide between core 1.2 and extension requests.
     */
    private static int     detectedApiVersion = 0;
    /**
     * -1 means no family chosen yet. findQueueFamilies only fills a family while it is still
     * negative, so cleanup must reset both to -1 before another selection can pick new ones.
     */
    private static int     graphicsQueueFamily = -1;
    private static int     presentQueueFamily  = -1;

    // ── State flags ───────────────────────────────────────────────
    private static volatile boolean engineInitialized = false;
    /**
     * Becomes true only when Phase 2 succeeds or the Android path is taken. finishSurfaceInit also
     * uses it as its "already done" guard.
     */
    private static volatile boolean vulkanAvailable   = false;
    /** true once Phase 1 (instance→device→queues) completes on the bg thread. */
    private static volatile boolean deviceReady       = false;

    // ── Android native path ───────────────────────────────────────
    private static volatile boolean androidNativePath = false;

    // ── Background init thread ────────────────────────────────────
    private static volatile Thread initThread = null;

    /**
     * Static-only holder, so no instances.
     */
    private VulkanInitializer() {}

    // ─────────────────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Kick off Vulkan device setup on a daemon background thread.
     * Safe to call from any thread.
     *
     * <p><strong>Android:</strong> marks the engine ready immediately without
     * any LWJGL calls.</p>
     */
    public static void init(long windowHandle) {
        // Check-then-set on a volatile flag. A second call returns here until cleanup clears the
        // flag again.
        if (engineInitialized) return;
        engineInitialized = true;

        // The lambda below captures this same config object, so the background thread sees the
        // values read here.
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();

        // Skip if engine is not enabled in any Vulkan mode
        boolean vulkanRequested = cfg.engineMode == DorvevelEngineConfig.EngineMode.VULKAN
                || cfg.useVulkanEngine
                || cfg.graphicsApi == DorvevelEngineConfig.GraphicsApi.VULKAN;
        // Any one of the three settings is enough to request Vulkan. Otherwise native libraries
        // are still loaded, but neither markVulkanReady nor reportVulkanFailure is called.
        if (!vulkanRequested) {
            LOGGER.info("[DorvevelEngine/VkEngine] Engine disabled by config (EngineMode=OPENGL).");
            NativeResourceManager.init();
            return;
        }

        // Any one of these checks selects the Android path. An environment variable that is merely
        // present, with any value, counts.
        boolean isAndroid = GpuTier.isAndroid()
                || System.getenv("ANDROID_DATA") != null
                || System.getenv("MOD_ANDROID_RUNTIME") != null
                || System.getenv("LIBGL_ES") != null;

        // NativeResourceManager always runs first (loads shaderc, VMA, …)
        NativeResourceManager.init();

        // deviceReady and vulkanAvailable are set before markVulkanReady, so anything that reacts
        // to readiness already sees both flags true. finishSurfaceInit later returns early because
        // androidNativePath is set.
        if (isAndroid) {
            // ── Android: the launcher backend provides Vulkan — no LWJGL calls.
            androidNativePath = true;
            vulkanAvailable   = true;
            deviceReady       = true;
            // Probe features conservatively as Vulkan 1.1.
            VulkanFeatureManager.get().probeFromApiVersion(VK_API_VER_1_1);
            LOGGER.info("[DorvevelEngine/VkEngine] ✓ Android — Vulkan engine ACTIVE via launcher backend.");
            LOGGER.info("[DorvevelEngine/VkEngine]   shaderc={} vma={} tier=LEGACY(1.1)",
                    NativeResourceManager.isShadercLoaded(),
                    NativeResourceManager.isVmaLoaded());
            DorvevelEngineCore.markVulkanReady();
            return;
        }

        // ── Desktop: LWJGL-based flow ────────────────────────────────────
        if (!probeClass("org.lwjgl.vulkan.VK10")) {
            // probeClass only checks that the class can be found, without initialising it. No
            // handle exists yet, so this path skips cleanup.
            LOGGER.info("[DorvevelEngine/VkEngine] LWJGL Vulkan absent (desktop). Marking failed.");
            DorvevelEngineCore.reportVulkanFailure(null);
            return;
        }

        // The steps run in a fixed order because each one reads fields that the previous one
        // wrote: selectPhysicalDevice needs lwjglInstance, probe needs vkPhysicalDevice and
        // detectedApiVersion, and createLogicalDevice needs the queue families.
        Thread vkThread = new Thread(() -> {
            try {
                // 1. Instance
                if (!createInstance(cfg)) {
                    DorvevelEngineCore.reportVulkanFailure(null);
                    cleanup();
                    return;
                }
                // 2. Physical device
                if (!selectPhysicalDevice()) {
                    DorvevelEngineCore.reportVulkanFailure(null);
                    cleanup();
                    return;
                }
                // 3. Probe features
                com.dorvevel.engine.vulkan.VulkanFeatureManager.get()
                        .probe(vkPhysicalDevice, detectedApiVersion);
                // 4. Logical device
                if (!createLogicalDevice()) {
                    DorvevelEngineCore.reportVulkanFailure(null);
                    cleanup();
                    return;
                }
                // 5. Command pool
                createCommandPool();
                // createCommandPool only logs its own failure, so Phase 1 can finish with
                // vkCommandPool still 0. Callers of getCommandPool need to handle 0.
                deviceReady = true;
                LOGGER.info("[DorvevelEngine/VkEngine] Phase 1 OK. GPU='{}' vendor='{}' api={} — awaiting surface.",
                        gpuName, gpuVendor, apiVerStr(detectedApiVersion));
            } catch (Throwable t) {
                LOGGER.error("[DorvevelEngine/VkEngine] Phase 1 failed: {}", t.getMessage());
                DorvevelEngineCore.reportVulkanFailure(t);
                cleanup();
            }
        }, "cloudeengine-vulkan-init");
        // As a daemon, this thread does not keep the JVM alive. initThread is published so
        // waitForInit can join it.
        vkThread.setDaemon(true);
        initThread = vkThread;
        vkThread.start();
    }

    /**
     * Passes 0 as the handle. init(long) never reads its argument, because the surface is created
     * in finishSurfaceInit from the handle given there.
     */
    public static void init() {
        init(0);
    }

    /**
     * Destroys in child-before-parent order: pending work, then command pool, swapchain, device,
     * surface, and finally the instance. Any throwable stops the teardown at that point, but the
     * flags below are still reset.
     */
    public static void cleanup() {
        try {
            // A null device means nothing on it was created. This is the case on Android, where
            // this block and every later device-bound one is skipped.
            if (lwjglDevice != null) {
                // Wait for the device to go idle before destroying anything.
                VK11.vkDeviceWaitIdle(lwjglDevice);
            }
            // Pool and swapchain belong to the device, so they must go before vkDestroyDevice and
            // are tied to lwjglDevice being non-null.
            if (vkCommandPool != 0 && lwjglDevice != null) {
                VK11.vkDestroyCommandPool(lwjglDevice, vkCommandPool, null);
                vkCommandPool = 0;
            }
            if (vkSwapchain != 0 && lwjglDevice != null) {
                KHRSwapchain.vkDestroySwapchainKHR(lwjglDevice, vkSwapchain, null);
                vkSwapchain = 0;
            }
            if (lwjglDevice != null) {
                VK11.vkDestroyDevice(lwjglDevice, null);
                lwjglDevice = null;
                device      = null;
            }
            // The surface belongs to the instance, not the device, so it is destroyed after the
            // device and before the instance.
            if (vkSurface != 0 && lwjglInstance != null) {
                KHRSurface.vkDestroySurfaceKHR(lwjglInstance, vkSurface, null);
                vkSurface = 0;
            }
            if (lwjglInstance != null) {
                VK11.vkDestroyInstance(lwjglInstance, null);
                lwjglInstance = null;
            }
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/VkEngine] Cleanup: {}", t.getMessage());
        }
        // These resets sit outside the try, so they run even when a destroy call threw.
        // engineInitialized=false lets a later init start over.
        vkLogicalDevice  = 0;
        vkPhysicalDevice = 0;
        vkInstance       = 0;
        vulkanAvailable  = false;
        deviceReady      = false;
        graphicsQueueFamily = -1;
        presentQueueFamily  = -1;
        engineInitialized= false;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Step 1 — VkInstance
    // ─────────────────────────────────────────────────────────────────────────

    private static boolean createInstance(DorvevelEngineConfig cfg) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Each structure and string here is allocated on the MemoryStack and freed when the
            // try block ends. vkCreateInstance reads them only during the call.
            VkApplicationInfo appInfo = VkApplicationInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_APPLICATION_INFO)
                    .pApplicationName(stack.UTF8("Minecraft+DorvevelEngine"))
                    .pEngineName(stack.UTF8("CloudeEngineVulkan/1"))
                    // A device works at the lower of this and its own version, so 1.2 lets a 1.2+
                    // device have the 1.2 core that createLogicalDevice counts on.
                    .apiVersion(VK_API_VER_1_2);

            // Extension names are copied into native UTF-8 strings. The buffer is flipped so its
            // limit equals the number of names, which LWJGL passes as the extension count.
            List<String> exts = instanceExtensions(cfg);
            PointerBuffer extBuf = stack.mallocPointer(exts.size());
            for (String e : exts) extBuf.put(stack.UTF8(e));
            extBuf.flip();

            VkInstanceCreateInfo ci = VkInstanceCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO)
                    .pApplicationInfo(appInfo)
                    .ppEnabledExtensionNames(extBuf);

            // The layer is requested only when the config enables validation and the loader lists
            // the layer, so a missing layer does not make vkCreateInstance fail.
            if (cfg.vulkanValidation && hasValidationLayer(stack)) {
                PointerBuffer layers = stack.mallocPointer(1);
                layers.put(stack.UTF8("VK_LAYER_KHRONOS_validation")).flip();
                ci.ppEnabledLayerNames(layers);
            }

            PointerBuffer pInst = stack.mallocPointer(1);
            int res = VK10.vkCreateInstance(ci, null, pInst);
            if (res != VK10.VK_SUCCESS) {
                LOGGER.error("[DorvevelEngine/VkEngine] vkCreateInstance: {}", res);
                return false;
            }
            // The VkInstance wrapper is built from the same create info so LWJGL can load instance
            // functions for the requested version and extensions.
            lwjglInstance = new VkInstance(pInst.get(0), ci);
            vkInstance    = pInst.get(0);
            LOGGER.info("[DorvevelEngine/VkEngine] VkInstance OK. exts={}", exts);
            return true;
        } catch (Throwable t) {
            LOGGER.error("[DorvevelEngine/VkEngine] createInstance: {}", t.getMessage());
            return false;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Step 2 — Physical device selection
    // ─────────────────────────────────────────────────────────────────────────

    private static boolean selectPhysicalDevice() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer pCount = stack.mallocInt(1);
            // Standard two-call enumeration: the first call with a null buffer only writes the
            // count, and the second fills a buffer of that size.
            VK10.vkEnumeratePhysicalDevices(lwjglInstance, pCount, null);
            int count = pCount.get(0);
            if (count == 0) { LOGGER.error("[DorvevelEngine/VkEngine] No GPUs found."); return false; }

            PointerBuffer pDevs   = stack.mallocPointer(count);
            VK10.vkEnumeratePhysicalDevices(lwjglInstance, pCount, pDevs);

            long    bestH   = 0;
            int     bestScore = -1;
            String  bestName   = "?";
            String  bestVendor = "?";
            int     bestApi    = 0;

            for (int i = 0; i < count; i++) {
                VkPhysicalDevice dev   = new VkPhysicalDevice(pDevs.get(i), lwjglInstance);
                VkPhysicalDeviceProperties props = VkPhysicalDeviceProperties.calloc(stack);
                VK10.vkGetPhysicalDeviceProperties(dev, props);
                String name = props.deviceNameString();
                int    api  = props.apiVersion();
                int    vid  = props.vendorID();
                int    dtype = props.deviceType();
                // Devices below 1.1 never take part in scoring. If every device is skipped, bestH
                // stays 0 and selection fails below.
                if (api < VK_API_VER_1_1) { LOGGER.info("[DorvevelEngine/VkEngine]  Skip {} (api<1.1)", name); continue; }
                int score = scoreDevice(name, vid, dtype, api);
                LOGGER.info("[DorvevelEngine/VkEngine]  [{}] {} score={} api={}",
                        i, name, score, apiVerStr(api));
                // The comparison is strict, so among equal scores the first enumerated device
                // wins. bestScore starts at -1 and every score is at least 20, so the first
                // eligible device is always taken.
                if (score > bestScore) {
                    bestScore  = score;
                    bestH      = pDevs.get(i);
                    bestName   = name;
                    bestVendor = vendorName(vid);
                    bestApi    = api;
                }
            }
            // Only the winner is wrapped again in a VkPhysicalDevice and kept. The wrappers made
            // inside the loop are used just for reading properties.
            if (bestH == 0) { LOGGER.error("[DorvevelEngine/VkEngine] No Vulkan 1.1+ device."); return false; }

            lwjglPhysDevice    = new VkPhysicalDevice(bestH, lwjglInstance);
            vkPhysicalDevice   = bestH;
            gpuName            = bestName;
            gpuVendor          = bestVendor;
            detectedApiVersion = bestApi;
            // Runs before any surface exists in the desktop flow, so presentQueueFamily ends up
            // equal to graphicsQueueFamily at this point.
            findQueueFamilies(stack);
            LOGGER.info("[DorvevelEngine/VkEngine] Selected: '{}' ({}) gfxQ={} presQ={}",
                    gpuName, gpuVendor, graphicsQueueFamily, presentQueueFamily);
            return true;
        } catch (Throwable t) {
            LOGGER.error("[DorvevelEngine/VkEngine] selectPhysicalDevice: {}", t.getMessage());
            return false;
        }
    }

    /**
     * Adds a family bonus (first name or vendor-ID match only), a device-type bonus and an
     * API-version bonus. For example, a discrete GeForce with 1.3 scores 600+200+150=950, an
     * integrated Adreno with 1.1 scores 1000+100+20=1120, and an integrated Intel with 1.2 scores
     * 300+100+80=480. Matching is on the lower-cased name, so any name containing "img" also gets
     * the PowerVR bonus.
     */
    private static int scoreDevice(String name, int vid, int dtype, int api) {
        int s = 0;
        String n = name.toLowerCase();
        // GPU family priority
        if      (n.contains("adreno"))      s += 1000;
        else if (n.contains("mali"))        s += 900;
        else if (n.contains("powervr") || n.contains("img")) s += 800;
        else if (n.contains("apple"))       s += 700;
        else if (n.contains("geforce") || vid == 0x10DE) s += 600;
        else if (n.contains("radeon")  || vid == 0x1002) s += 500;
        else if (n.contains("intel")   || vid == 0x8086) s += 300;
        // Device type
        if      (dtype == VK10.VK_PHYSICAL_DEVICE_TYPE_DISCRETE_GPU)    s += 200;
        else if (dtype == VK10.VK_PHYSICAL_DEVICE_TYPE_INTEGRATED_GPU) s += 100;
        // API version bonus
        if (api >= VK_API_VER_1_3)      s += 150;
        else if (api >= VK_API_VER_1_2) s += 80;
        else                            s += 20;  // 1.1 — baseline access
        return s;
    }

    /**
     * Chooses the first family with graphics support. If a surface exists, presentQueueFamily is
     * then reassigned to the first family, from index 0, that can present to it, even if that
     * differs from the graphics family.
     */
    private static void findQueueFamilies(MemoryStack stack) {
        IntBuffer pCount = stack.mallocInt(1);
        VK10.vkGetPhysicalDeviceQueueFamilyProperties(lwjglPhysDevice, pCount, null);
        VkQueueFamilyProperties.Buffer fams = VkQueueFamilyProperties.calloc(pCount.get(0), stack);
        VK10.vkGetPhysicalDeviceQueueFamilyProperties(lwjglPhysDevice, pCount, fams);
        for (int i = 0; i < fams.capacity(); i++) {
            // The graphicsQueueFamily < 0 guard keeps the first match and keeps a family already
            // chosen by an earlier call.
            if ((fams.get(i).queueFlags() & VK10.VK_QUEUE_GRAPHICS_BIT) != 0 && graphicsQueueFamily < 0)
                graphicsQueueFamily = i;
        }
        if (presentQueueFamily < 0) presentQueueFamily = graphicsQueueFamily; // assume same until surface is ready
        // Without a surface, present support cannot be queried, so the graphics family stands in
        // as the present family.
        if (vkSurface != 0) {
            IntBuffer pSup = stack.mallocInt(1);
            for (int i = 0; i < fams.capacity(); i++) {
                KHRSurface.vkGetPhysicalDeviceSurfaceSupportKHR(lwjglPhysDevice, i, vkSurface, pSup);
                if (pSup.get(0) == VK10.VK_TRUE) { presentQueueFamily = i; break; }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Step 3 — Surface (call from main thread after window is created)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Desktop: calls GLFW vulkan surface creation.
     * Android: falls back to a surface built from the ANativeWindow.
     */
    public static void createSurface(long windowHandle) {
        // A zero handle or any failure in the GLFW route falls through to the Android attempt.
        // Errors are swallowed here, and finishSurfaceInit detects failure by vkSurface still
        // being 0.
        if (windowHandle != 0) {
            try {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    LongBuffer pSurf = stack.mallocLong(1);
                    int res = GLFWVulkan.glfwCreateWindowSurface(lwjglInstance, windowHandle, null, pSurf);
                    if (res == VK10.VK_SUCCESS) {
                        vkSurface = pSurf.get(0);
                        LOGGER.info("[DorvevelEngine/VkEngine] GLFW surface OK.");
                        // Queue families are read again now that a surface exists, so
                        // presentQueueFamily reflects real present support.
                        try (MemoryStack s2 = MemoryStack.stackPush()) { findQueueFamilies(s2); }
                        return;
                    }
                }
            } catch (Throwable ignored) {}
        }
        // The Android attempt runs only when GpuTier reports Android, not for the
        // environment-variable checks used in init.
        if (GpuTier.isAndroid()) {
            try { createAndroidSurface(); }
            catch (Throwable t) { LOGGER.info("[DorvevelEngine/VkEngine] Android surface: {}", t.getMessage()); }
        }
    }

    /** Creates a surface from the game window's ANativeWindow via reflection. */
    private static void createAndroidSurface() throws Throwable {
        // Every type is resolved by name through this class's loader and called by reflection, so
        // this class still loads when those types are absent. Exceptions propagate to
        // createSurface, which logs them.
        ClassLoader cl = VulkanInitializer.class.getClassLoader();
        Class<?> glfwNative = Class.forName("org.lwjgl.glfw.GLFWNativeAndroid", false, cl);
        Object mc = Class.forName("net.minecraft.client.MinecraftClient", false, cl)
                .getMethod("getInstance").invoke(null);
        if (mc == null) return;
        Field wf = mc.getClass().getDeclaredField("window");
        wf.setAccessible(true);
        Object win = wf.get(mc);
        if (win == null) return;
        // The reflected results are boxed and unboxed to long. A null return from either method
        // would fail here with an exception, which createSurface catches.
        long gwh = (Long) win.getClass().getMethod("getHandle").invoke(win);
        long nw  = (Long) glfwNative.getMethod("glfwGetNativeWindow", long.class).invoke(null, gwh);
        if (nw == 0) { LOGGER.warn("[DorvevelEngine/VkEngine] ANativeWindow null."); return; }
        try {
            Class<?> cls = Class.forName("org.lwjgl.vulkan.KHRAndroidSurface", false, cl);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Create-info struct written by hand:
                //   sType(int@0) pNext(long@8) flags(int@16) window(long@24, 8-byte aligned)
                ByteBuffer buf = stack.calloc(32);
                buf.putInt(0, 1000008000); // sType: VK_STRUCTURE_TYPE_ANDROID_SURFACE_CREATE_INFO_KHR
                buf.putLong(8, 0L);
                buf.putInt(16, 0);
                buf.putLong(24, nw); // window

                LongBuffer pSurf = stack.mallocLong(1);
                // The create-info is passed as a raw address to the calloc'd 32-byte buffer, and
                // 0L is passed as a null allocator pointer.
                int res = (int) cls.getMethod("vkCreateAndroidSurfaceKHR",
                        VkInstance.class, long.class, long.class, LongBuffer.class)
                        .invoke(null, lwjglInstance, MemoryUtil.memAddress(buf), 0L, pSurf);
                // A non-success result leaves the try block, just as a missing KHRAndroidSurface
                // class does, and reaches the warning below.
                if (res == VK10.VK_SUCCESS) {
                    vkSurface = pSurf.get(0);
                    LOGGER.info("[DorvevelEngine/VkEngine] Android VkSurface OK.");
                    try (MemoryStack s2 = MemoryStack.stackPush()) { findQueueFamilies(s2); }
                    return;
                }
            }
        } catch (ClassNotFoundException e) {
            // Fall through to the warning below.
        }
        // An ANativeWindow is no VkSurfaceKHR: vkSurface stays 0, and finishSurfaceInit reports
        // the missing surface as a failure.
        LOGGER.warn("[DorvevelEngine/VkEngine] Android: no VkSurface created from the ANativeWindow.");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Step 4 — Logical device + queues
    // ─────────────────────────────────────────────────────────────────────────

    private static boolean createLogicalDevice() {
        // A negative family means selection found no graphics family, and creating queues with -1
        // would be invalid.
        if (graphicsQueueFamily < 0) { LOGGER.error("[DorvevelEngine/VkEngine] No graphics queue family."); return false; }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // One create-info is used when graphics and present share a family. The second entry
            // is added only for a separate present family, with index 0 always graphics.
            boolean sameQ = (graphicsQueueFamily == presentQueueFamily);
            int nq = sameQ ? 1 : 2;
            VkDeviceQueueCreateInfo.Buffer qciBuf = VkDeviceQueueCreateInfo.calloc(nq, stack);
            for (int i = 0; i < nq; i++)
                qciBuf.get(i)
                        .sType(VK10.VK_STRUCTURE_TYPE_DEVICE_QUEUE_CREATE_INFO)
                        .queueFamilyIndex(i == 0 ? graphicsQueueFamily : presentQueueFamily)
                        .pQueuePriorities(stack.floats(1.0f));

            // VK 1.1 features
            VkPhysicalDeviceVulkan11Features f11 = VkPhysicalDeviceVulkan11Features.calloc(stack)
                    .sType$Default()
                    .shaderDrawParameters(true);

            // Features are enabled through the pNext chain dci → f2 → f11. pEnabledFeatures stays
            // null from calloc, because Vulkan does not allow both ways at once.
            VkPhysicalDeviceFeatures2 f2 = VkPhysicalDeviceFeatures2.calloc(stack)
                    .sType$Default()
                    .pNext(f11.address());
            f2.features().multiDrawIndirect(true).samplerAnisotropy(true);

            // Device extensions — negotiate based on API version
            List<String> devExts = new ArrayList<>();
            devExts.add(KHRSwapchain.VK_KHR_SWAPCHAIN_EXTENSION_NAME);
            // TIMELINE_SEMAPHORE / BUFFER_DEVICE_ADDRESS are core in Vulkan 1.2,
            // so they are only requested as extensions on older devices.
            if (detectedApiVersion < VK_API_VER_1_2) {
                if (supportsDevExt(stack, "VK_KHR_timeline_semaphore"))
                    devExts.add("VK_KHR_timeline_semaphore");
                if (supportsDevExt(stack, "VK_KHR_buffer_device_address"))
                    devExts.add("VK_KHR_buffer_device_address");
            }

            // The swapchain extension is always first. The other two are added only when the
            // device lists them, so an unsupported name cannot make vkCreateDevice fail.
            PointerBuffer extBuf = stack.mallocPointer(devExts.size());
            for (String e : devExts) extBuf.put(stack.UTF8(e));
            extBuf.flip();

            // The chain head goes on the create info through pNext. The stack-allocated feature
            // structs must stay alive until vkCreateDevice returns, which holds inside this try
            // block.
            VkDeviceCreateInfo dci = VkDeviceCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_DEVICE_CREATE_INFO)
                    .pQueueCreateInfos(qciBuf)
                    .ppEnabledExtensionNames(extBuf)
                    .pNext(f2.address());

            PointerBuffer pDev = stack.mallocPointer(1);
            int res = VK10.vkCreateDevice(lwjglPhysDevice, dci, null, pDev);
            if (res != VK10.VK_SUCCESS) { LOGGER.error("[DorvevelEngine/VkEngine] vkCreateDevice: {}", res); return false; }

            // This is the version LWJGL uses to build this device's function capabilities. It is
            // capped at 1.2 to match the 1.2 apiVersion requested in createInstance.
            final int apiForLwjgl = detectedApiVersion >= VK_API_VER_1_2
                ? VK12.VK_API_VERSION_1_2 : VK_API_VER_1_1;
            lwjglDevice  = new VkDevice(pDev.get(0), lwjglPhysDevice, dci, apiForLwjgl);
            vkLogicalDevice = pDev.get(0);
            device          = lwjglDevice;

            PointerBuffer pQ = stack.mallocPointer(1);
            // Queue index 0 of each family is taken, matching the single priority given per
            // family. When both families are the same, both fields hold the same queue.
            VK10.vkGetDeviceQueue(lwjglDevice, graphicsQueueFamily, 0, pQ);
            vkGraphicsQueue = pQ.get(0);
            VK10.vkGetDeviceQueue(lwjglDevice, presentQueueFamily, 0, pQ);
            vkPresentQueue  = pQ.get(0);

            LOGGER.info("[DorvevelEngine/VkEngine] VkDevice OK. exts={}", devExts);
            return true;
        } catch (Throwable t) {
            LOGGER.error("[DorvevelEngine/VkEngine] createLogicalDevice: {}", t.getMessage());
            return false;
        }
    }

    /** Create the swap chain — call after createSurface(). */
    public static boolean createSwapchain() {
        // Requires Phase 1's device and a surface from createSurface. Without them it returns
        // false without logging.
        if (lwjglDevice == null || vkSurface == 0) return false;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkSurfaceCapabilitiesKHR caps = VkSurfaceCapabilitiesKHR.calloc(stack);
            KHRSurface.vkGetPhysicalDeviceSurfaceCapabilitiesKHR(lwjglPhysDevice, vkSurface, caps);

            IntBuffer pFmtCount = stack.mallocInt(1);
            KHRSurface.vkGetPhysicalDeviceSurfaceFormatsKHR(lwjglPhysDevice, vkSurface, pFmtCount, null);
            VkSurfaceFormatKHR.Buffer fmts = VkSurfaceFormatKHR.calloc(pFmtCount.get(0), stack);
            KHRSurface.vkGetPhysicalDeviceSurfaceFormatsKHR(lwjglPhysDevice, vkSurface, pFmtCount, fmts);
            // Falls back to B8G8R8A8_SRGB with colour space 0 when no sRGB 8-bit entry with colour
            // space 0 is listed. The first matching entry in the surface's order wins.
            int fmt = VK10.VK_FORMAT_B8G8R8A8_SRGB, cs = 0;
            for (int i = 0; i < fmts.capacity(); i++) {
                int f = fmts.get(i).format();
                if ((f == VK10.VK_FORMAT_B8G8R8A8_SRGB || f == VK10.VK_FORMAT_R8G8B8A8_SRGB)
                        && fmts.get(i).colorSpace() == 0) { fmt = f; cs = fmts.get(i).colorSpace(); break; }
            }

            IntBuffer pPmCount = stack.mallocInt(1);
            KHRSurface.vkGetPhysicalDeviceSurfacePresentModesKHR(lwjglPhysDevice, vkSurface, pPmCount, null);
            IntBuffer pms = stack.mallocInt(pPmCount.get(0));
            KHRSurface.vkGetPhysicalDeviceSurfacePresentModesKHR(lwjglPhysDevice, vkSurface, pPmCount, pms);
            // MAILBOX ends the search immediately. Otherwise IMMEDIATE is used if it is listed,
            // else FIFO. The SwapChainController's preferred mode (the config override applied at
            // client init) replaces the choice when the surface lists it.
            int pm = KHRSurface.VK_PRESENT_MODE_FIFO_KHR;
            for (int i = 0; i < pms.limit(); i++) {
                if (pms.get(i) == KHRSurface.VK_PRESENT_MODE_MAILBOX_KHR) { pm = KHRSurface.VK_PRESENT_MODE_MAILBOX_KHR; break; }
                if (pms.get(i) == KHRSurface.VK_PRESENT_MODE_IMMEDIATE_KHR) pm = KHRSurface.VK_PRESENT_MODE_IMMEDIATE_KHR;
            }
            for (int i = 0; i < pms.limit(); i++) if (pms.get(i) == SwapChainController.getPreferredPresentMode()) pm = pms.get(i);

            // The image count is the controller's preferred count when it is positive, raised to
            // minImageCount, otherwise minImageCount + 1. It is capped only when maxImageCount > 0,
            // because 0 means no upper limit. For example, min 2 and max 3 gives 3, and a
            // preference of 2 with min 3 also gives 3.
            int pic = SwapChainController.getPreferredImageCount();
            int ic = pic > 0 ? Math.max(pic, caps.minImageCount()) : caps.minImageCount() + 1;
            if (caps.maxImageCount() > 0 && ic > caps.maxImageCount()) ic = caps.maxImageCount();

            // The extent is read as signed ints, so the width check compares against 0xFFFFFFFF,
            // which is -1 as an int.
            int ew = caps.currentExtent().width(), eh = caps.currentExtent().height();
            // A width of 0xFFFFFFFF means the surface lets the swapchain pick the size. 854×480 is
            // then clamped into the allowed range; with a min of 1×1 and a max of 4096×4096 the
            // result is 854×480, and with a max width of 640 the width becomes 640.
            if (ew == 0xFFFFFFFF) {
                ew = Math.max(caps.minImageExtent().width(),  Math.min(caps.maxImageExtent().width(),  854));
                eh = Math.max(caps.minImageExtent().height(), Math.min(caps.maxImageExtent().height(), 480));
            }

            VkSwapchainCreateInfoKHR sci = VkSwapchainCreateInfoKHR.calloc(stack)
                    .sType(KHRSwapchain.VK_STRUCTURE_TYPE_SWAPCHAIN_CREATE_INFO_KHR)
                    .surface(vkSurface)
                    .minImageCount(ic)
                    .imageFormat(fmt)
                    .imageColorSpace(cs)
                    .imageArrayLayers(1)
                    .imageUsage(VK10.VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT)
                    .preTransform(caps.currentTransform())
                    .compositeAlpha(KHRSurface.VK_COMPOSITE_ALPHA_OPAQUE_BIT_KHR)
                    .presentMode(pm)
                    .clipped(true);
            sci.imageExtent().width(ew).height(eh);

            // Separate families share the images concurrently and list both indices. A single
            // family uses exclusive ownership and needs no index list.
            if (graphicsQueueFamily != presentQueueFamily) {
                sci.imageSharingMode(VK10.VK_SHARING_MODE_CONCURRENT)
                        .pQueueFamilyIndices(stack.ints(graphicsQueueFamily, presentQueueFamily));
            } else {
                sci.imageSharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE);
            }

            LongBuffer pSc = stack.mallocLong(1);
            int res = KHRSwapchain.vkCreateSwapchainKHR(lwjglDevice, sci, null, pSc);
            if (res != VK10.VK_SUCCESS) { LOGGER.error("[DorvevelEngine/VkEngine] vkCreateSwapchainKHR: {}", res); return false; }
            vkSwapchain = pSc.get(0);
            LOGGER.info("[DorvevelEngine/VkEngine] Swapchain: {}×{} fmt={} pm={} imgs={}", ew, eh, fmt, pmName(pm), ic);
            // The controller is notified only after the handle is stored, and only on success,
            // with the extent actually used.
            SwapChainController.notifySwapchainCreated(ew, eh);
            return true;
        } catch (Throwable t) {
            LOGGER.error("[DorvevelEngine/VkEngine] createSwapchain: {}", t.getMessage());
            return false;
        }
    }

    /** Destroy the current swapchain and create a new one. */
    public static void recreateSwapchain() {
        // Nothing can be rebuilt before Phase 1 has created a device.
        if (lwjglDevice == null) return;
        try {
            // Waits until the device is idle so the old swapchain's images are no longer in use
            // when it is destroyed. The old one is destroyed before the new one is created, so
            // oldSwapchain is never passed.
            VK11.vkDeviceWaitIdle(lwjglDevice);
            if (vkSwapchain != 0) {
                KHRSwapchain.vkDestroySwapchainKHR(lwjglDevice, vkSwapchain, null);
                vkSwapchain = 0;
            }
            createSwapchain();
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/VkEngine] recreateSwapchain: {}", t.getMessage());
        }
    }

    private static void createCommandPool() {
        // Only called from Phase 1 after createLogicalDevice succeeded, so it uses the graphics
        // family chosen there.
        if (lwjglDevice == null) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandPoolCreateInfo ci = VkCommandPoolCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO)
                    .flags(VK10.VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT)
                    .queueFamilyIndex(graphicsQueueFamily);
            LongBuffer pPool = stack.mallocLong(1);
            int res = VK10.vkCreateCommandPool(lwjglDevice, ci, null, pPool);
            // Failure is logged but not reported. The pool handle simply stays 0, as noted where
            // Phase 1 sets deviceReady.
            if (res == VK10.VK_SUCCESS) { vkCommandPool = pPool.get(0); LOGGER.info("[DorvevelEngine/VkEngine] Command pool OK."); }
            else LOGGER.error("[DorvevelEngine/VkEngine] vkCreateCommandPool: {}", res);
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/VkEngine] createCommandPool: {}", t.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private static List<String> instanceExtensions(DorvevelEngineConfig cfg) {
        // VK_KHR_surface is listed first, and the GLFW loop skips names already present, so it is
        // not added twice.
        List<String> ext = new ArrayList<>();
        ext.add("VK_KHR_surface");
        if (GpuTier.isAndroid()) {
            ext.add("VK_KHR_android_surface");
        } else {
            try {
                // Returns null when GLFW finds no Vulkan support, which leaves only the surface
                // extension. A throwable instead adds the Win32 surface extension.
                PointerBuffer ge = GLFWVulkan.glfwGetRequiredInstanceExtensions();
                if (ge != null)
                    for (int i = 0; i < ge.capacity(); i++) {
                        String e = ge.getStringUTF8(i);
                        if (!ext.contains(e)) ext.add(e);
                    }
            } catch (Throwable ignored) { ext.add("VK_KHR_win32_surface"); }
        }
        // Added whenever validation is configured, independent of whether the layer check in
        // createInstance finds the layer.
        if (cfg.vulkanValidation) ext.add("VK_EXT_debug_utils");
        return ext;
    }

    /**
     * Linear search over the device's extension list. Any throwable, or no selected device, counts
     * as unsupported.
     */
    private static boolean supportsDevExt(MemoryStack stack, String name) {
        if (lwjglPhysDevice == null) return false;
        try {
            IntBuffer pC = stack.mallocInt(1);
            // The null layer name lists extensions of the implementation itself and of implicitly
            // enabled layers, using the same two-call count-then-fill pattern.
            VK10.vkEnumerateDeviceExtensionProperties(lwjglPhysDevice, (String) null, pC, null);
            VkExtensionProperties.Buffer ep = VkExtensionProperties.calloc(pC.get(0), stack);
            VK10.vkEnumerateDeviceExtensionProperties(lwjglPhysDevice, (String) null, pC, ep);
            for (int i = 0; i < ep.capacity(); i++)
                if (name.equals(ep.get(i).extensionNameString())) return true;
            return false;
        } catch (Throwable e) { return false; }
    }

    /**
     * Any throwable is treated as "layer absent", so validation is silently skipped rather than
     * failing instance creation.
     */
    private static boolean hasValidationLayer(MemoryStack stack) {
        try {
            IntBuffer pC = stack.mallocInt(1);
            VK10.vkEnumerateInstanceLayerProperties(pC, null);
            VkLayerProperties.Buffer lp = VkLayerProperties.calloc(pC.get(0), stack);
            VK10.vkEnumerateInstanceLayerProperties(pC, lp);
            for (int i = 0; i < lp.capacity(); i++)
                if ("VK_LAYER_KHRONOS_validation".equals(lp.get(i).layerNameString())) return true;
            return false;
        } catch (Throwable e) { return false; }
    }

    /**
     * Passing initialize=false avoids running the class's static initialiser, so the check only
     * tests that the class is present.
     */
    private static boolean probeClass(String cls) {
        try { Class.forName(cls, false, VulkanInitializer.class.getClassLoader()); return true; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Drops the patch bits, so 4 206 592 prints "1.3". The 0x7F mask keeps 7 bits of major and
     * skips the top 3 variant bits.
     */
    private static String apiVerStr(int v) {
        if (v == 0) return "NONE";
        return ((v >>> 22) & 0x7F) + "." + ((v >>> 12) & 0x3FF);
    }

    /**
     * Unknown IDs fall back to lower-case hex, e.g. 0x1AE0 becomes "0x1ae0".
     */
    private static String vendorName(int id) {
        return switch(id){
            case 0x10DE -> "NVIDIA"; case 0x1002 -> "AMD";
            case 0x8086 -> "Intel";   case 0x13B5 -> "ARM";
            case 0x5143 -> "Qualcomm";case 0x106B -> "Apple";
            case 0x1010 -> "ImgTec";  default -> "0x"+Integer.toHexString(id);
        };
    }

    /**
     * The numbers match the Vulkan present-mode enum values, and the result is used only in the
     * swapchain log line.
     */
    private static String pmName(int m) {
        return switch(m){
            case 0->"IMMEDIATE"; case 1->"MAILBOX";
            case 2->"FIFO"; case 3->"FIFO_RELAXED"; default->"UNKNOWN";
        };
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Phase 2 and accessors
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Block the calling thread until the background init thread finishes
     * or the timeout expires.
     *
     * @param timeoutMs maximum milliseconds to wait (0 = wait indefinitely)
     */
    public static void waitForInit(long timeoutMs) {
        // The field is read once into a local so a concurrent change cannot swap the thread
        // between the check and the join. It returns at once when no desktop thread was started.
        Thread t = initThread;
        if (t != null && t.isAlive()) {
            // join(0) waits without limit. After a timeout this returns silently, so callers must
            // still check isDeviceReady. An interrupt is restored on the thread rather than lost.
            try { t.join(timeoutMs); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Phase 2 surface init — call this once {@link #isDeviceReady()} returns
     * {@code true} and the GLFW window handle is available.
     *
     * <p>Creates the window surface and the swapchain, then marks Vulkan ready.
     * Does nothing on the Android native path.</p>
     *
     * @param windowHandle GLFW window handle
     */
    public static void finishSurfaceInit(long windowHandle) {
        if (androidNativePath) {
            // Android path does not use LWJGL swapchain — nothing to do here.
            LOGGER.info("[DorvevelEngine/VkEngine] finishSurfaceInit: Android native path — skipping LWJGL surface.");
            return;
        }
        // On the desktop path this is true only after the Phase 1 thread has finished with
        // success. A call that comes too early is skipped, not queued, so the caller must retry.
        if (!deviceReady) {
            LOGGER.warn("[DorvevelEngine/VkEngine] finishSurfaceInit called but Phase 1 not complete — skipping.");
            return;
        }
        // This also returns on a second call. createSurface swallows its errors, so a missing
        // surface or a failed swapchain is thrown here and handled by the catch as a failure.
        if (vulkanAvailable) return; // already done

        try {
            if (windowHandle != 0) {
                createSurface(windowHandle);
            } else {
                LOGGER.warn("[DorvevelEngine/VkEngine] finishSurfaceInit: windowHandle=0, skipping surface creation.");
            }

            // vkSurface is the only success signal from createSurface. Both failures throw so that
            // the single catch below reports them and tears everything down.
            if (vkSurface != 0) {
                if (!createSwapchain()) throw new IllegalStateException("no swapchain created");
            } else {
                throw new IllegalStateException("no window surface created");
            }

            // Set before markVulkanReady so that readiness listeners already see isVulkanAvailable
            // as true.
            vulkanAvailable = true;
            LOGGER.info("[DorvevelEngine/VkEngine] ✓ Phase 2 OK. Vulkan fully ready. GPU='{}'", gpuName);
            DorvevelEngineCore.markVulkanReady();
        } catch (Throwable t) {
            LOGGER.error("[DorvevelEngine/VkEngine] Phase 2 (surface/swapchain) failed: {}", t.getMessage());
            LOGGER.error("[DorvevelEngine/VkEngine]   This usually means the window surface extension is not");
            LOGGER.error("[DorvevelEngine/VkEngine]   supported on this platform (e.g. Android without VK_KHR_android_surface).");
            DorvevelEngineCore.reportVulkanFailure(t);
            cleanup();
        }
    }

    /** {@code true} when running the Android path (game backend, no LWJGL). */
    public static boolean isAndroidNativePath() { return androidNativePath; }
    /** {@code true} after Phase 1 (instance + device + queues) completes. */
    public static boolean isDeviceReady()    { return deviceReady; }

    /**
     * The raw getters return 0 for any handle not yet created and for every handle on the Android
     * path.
     */
    public static boolean isVulkanAvailable()   { return vulkanAvailable; }
    public static long    getVkInstance()        { return vkInstance; }
    public static long    getVkPhysicalDevice()  { return vkPhysicalDevice; }
    /**
     * Returns the raw logical-device handle. Use getLwjglDevice when an LWJGL VkDevice with loaded
     * functions is needed.
     */
    public static long    getVkDevice()           { return vkLogicalDevice; }
    public static long    getVkSurface()          { return vkSurface; }
    public static long    getVkSwapchain()        { return vkSwapchain; }
    public static long    getGraphicsQueue()      { return vkGraphicsQueue; }
    public static long    getCommandPool()        { return vkCommandPool; }
    public static String  getGpuName()            { return gpuName; }
    public static String  getGpuVendor()          { return gpuVendor; }
    public static int     getVulkanApiVersion()   { return detectedApiVersion; }
    public static VkDevice getLwjglDevice()       { return lwjglDevice; }
    public static VkPhysicalDevice getLwjglPhysDevice() { return lwjglPhysDevice; }
    public static int     getGraphicsQueueFamily(){ return graphicsQueueFamily; }
}
