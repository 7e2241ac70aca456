/*
 * Detects which Vulkan level the runtime can use, and which launcher and GPU family it runs under,
 * and caches every result in static fields. probe() first runs environment detection. It then
 * checks for bundled natives and, by class name, for the external Android mixin classes. From
 * these it picks a VulkanSupport tier, using the API version reported by VulkanInitializer or one
 * queried reflectively through LWJGL. When nothing else is found but the environment looks like
 * Android, it still reports Vulkan 1.1, and it returns NONE only otherwise. Every query getter
 * except getSupport runs probe() on first use, and reset() sets the cache back so the next call
 * detects again.
 */
package com.dorvevel.engine.vulkan;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dorvevel Engine — VulkanProbe (Feature Detection & Compatibility Engine)
 *
 * • Deteksi tier Vulkan (1.3 / 1.2 / 1.1 / NONE).
 * • Deteksi native bundled vs dependency eksternal.
 * • Environment detection: Android, Termux, Mojo, Pojav.
 * • GPU family detection (Mali/Adreno/PowerVR).
 */
public final class VulkanProbe {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/vulkan");

    // ── Tier tracking ────────────────────────────────────────────────────────
    public enum VulkanSupport {
        /** Vulkan 1.3 */
        VULKAN_1_3,
        /** Vulkan 1.2 */
        VULKAN_1_2,
        /** Vulkan 1.1 — default di Android */
        VULKAN_1_1,
        /** Tidak ada Vulkan / gagal probe */
        NONE
    }

    /**
     * A null support means no probe has run yet. Every getter except getSupport checks for null
     * and calls probe(), so this field also serves as the cache flag. The other fields keep their
     * defaults until that first probe.
     */
    private static VulkanSupport support        = null; // lazy probe
    private static boolean       libsPresent    = false;
    private static boolean       nativesBundled = false;
    /**
     * Later launcher checks in detectEnvironment overwrite this name, so only the last match is
     * kept, while the launcher booleans can be true together.
     */
    private static String        detectedLauncher = "Unknown";
    private static boolean       isTermux       = false;
    private static boolean       isMojoLauncher = false;
    private static boolean       isPojavLauncher = false;
    private static String        detectedGpuFamily = "Unknown";

    private VulkanProbe() {}

    // ── Class names ──────────────────────────────────────────────────────────
    private static final String CLS_RENDERER_MIXIN  = "net.vulkanmod.android.mixin.RendererMixin";
    /**
     * Only the renderer mixin, this swap chain class and the swap chain mixin decide whether the
     * external libraries count as present. The remaining four names only choose between the
     * full-version path and the 1.1 fallback.
     */
    private static final String CLS_SWAPCHAIN        = "net.vulkanmod.android.AndroidSwapChain";
    private static final String CLS_DRAWBUFFERS      = "net.vulkanmod.android.mixin.DrawBuffersMixin";
    private static final String CLS_QUEUE_MIXIN      = "net.vulkanmod.android.mixin.QueueMixin";
    private static final String CLS_FRAMEBUFFER      = "net.vulkanmod.android.mixin.FramebufferMixin";
    private static final String CLS_VRENDER          = "net.vulkanmod.android.mixin.VRenderSystemMixin";
    private static final String CLS_SWAPCHAIN_MIXIN  = "net.vulkanmod.android.mixin.SwapChainMixin";

    // ── Main Probe ───────────────────────────────────────────────────────────

    /**
     * Lazy-probe seluruh kapabilitas lingkungan.
     * Hasilnya di-cache.
     */
    public static VulkanSupport probe() {
        // Once set, the cached tier is returned without looking at the environment again until
        // reset() clears it.
        if (support != null) return support;

        // The config is read only in the partial external-class branch, where its vulkanFallback11
        // flag chooses between VULKAN_1_1 and NONE.
        final DorvevelEngineConfig cfg = DorvevelEngineConfig.get();

        // ── Environment detection ─────────────────────────────────────────────
        detectEnvironment();

        // ── Bundled natives check ─────────────────────────────────────────────
        nativesBundled = NativeResourceManager.areNativesBundled();
        LOGGER.info("[DorvevelEngine/VkProbe] Bundled natives: {}", nativesBundled);

        // ── Check if Vulkanmod Android classes present ────────────────────────
        libsPresent = classExists(CLS_RENDERER_MIXIN)
                   && classExists(CLS_SWAPCHAIN)
                   && classExists(CLS_SWAPCHAIN_MIXIN);

        LOGGER.info("[DorvevelEngine/VkProbe] Ext libs: {} | Launcher: {} | GPU: {}",
            libsPresent, detectedLauncher, detectedGpuFamily);

        // These four extra lookups feed only the log line; the tier decision below repeats them.
        if (libsPresent) {
            boolean hasDrawBuf  = classExists(CLS_DRAWBUFFERS);
            boolean hasQueue    = classExists(CLS_QUEUE_MIXIN);
            boolean hasFb       = classExists(CLS_FRAMEBUFFER);
            boolean hasVRender  = classExists(CLS_VRENDER);
            LOGGER.info("[DorvevelEngine/VkProbe] DrawBuffers={} Queue={} FB={} VRender={}",
                hasDrawBuf, hasQueue, hasFb, hasVRender);
        }

        // ── Case 1: Natives bundled OR ext libs present → tier dari Vulkan API version
        // ── Case 2: Tidak ada keduanya → cek LWJGL Vulkan, lalu Android launcher
        // ── Case 3: Tidak ada sama sekali → HANYA disable kalau bukan Android
        if (nativesBundled || libsPresent) {
            // When bundled natives and external classes are both present, the external classes
            // take precedence over the standalone bundled-native path.
            if (libsPresent) {
                boolean full12 = classExists(CLS_DRAWBUFFERS)
                              && classExists(CLS_QUEUE_MIXIN)
                              && classExists(CLS_FRAMEBUFFER)
                              && classExists(CLS_VRENDER);

                if (full12) {
                    int apiVer = VulkanInitializer.getVulkanApiVersion();
                    // The reported version is used only when it reaches the 1.2 constant. Anything
                    // lower, including 0 for unknown, is replaced by the 1.1 constant, so this
                    // path always yields at least VULKAN_1_1.
                    support = tierFromApiVersion(apiVer >= VulkanInitializer.VK_API_VER_1_2 ? apiVer : VulkanInitializer.VK_API_VER_1_1);
                    LOGGER.info("[DorvevelEngine/VkProbe] Full ext class set api=0x{} → {}",
                        Integer.toHexString(apiVer), support);
                } else if (cfg.vulkanFallback11) {
                    // If any of the four extra classes is missing, the result is 1.1 only when the
                    // config allows the fallback.
                    support = VulkanSupport.VULKAN_1_1;
                    LOGGER.info("[DorvevelEngine/VkProbe] Partial ext + fallback11 → VULKAN_1_1");
                } else {
                    support = VulkanSupport.NONE;
                    LOGGER.warn("[DorvevelEngine/VkProbe] Partial ext + fallback11=false → NONE");
                }
            } else {
                // Standalone build — Vulkan native bundled tanpa ext libs
                int apiVer = VulkanInitializer.getVulkanApiVersion(); // 0 = belum diketahui
                // Zero means VulkanInitializer does not know the version, so LWJGL is asked
                // instead. If that also gives 0, tierFromApiVersion still maps it to VULKAN_1_1,
                // so this standalone path never yields NONE.
                if (apiVer == 0) {
                    // Cek via LWJGL jika tersedia
                    apiVer = probeVulkanVersionViaLwjgl();
                }
                support = tierFromApiVersion(apiVer);
                LOGGER.info("[DorvevelEngine/VkProbe] Standalone api=0x{} → {}", Integer.toHexString(apiVer), support);
            }
        } else {
            // Cek LWJGL Vulkan bindings sebelum disable
            if (classExists("org.lwjgl.vulkan.VK10")) {
                int apiVer = probeVulkanVersionViaLwjgl();
                // Only a positive version counts; a 0 from a failed LWJGL query falls through to
                // the Android check below.
                if (apiVer > 0) {
                    support = tierFromApiVersion(apiVer);
                    LOGGER.info("[DorvevelEngine/VkProbe] LWJGL Vulkan found api=0x{} → {}",
                        Integer.toHexString(apiVer), support);
                    // This return skips the VulkanFeatureManager step at the end of probe().
                    return support; // early-return
                }
            }

            // Di Android: tetap ACTIVE lewat backend launcher
            if (isMojoLauncher || isPojavLauncher || "Android".equals(detectedLauncher)
                    || System.getenv("ANDROID_DATA") != null) {
                // Android is recognised by either launcher flag, by the generic Android name, or
                // by ANDROID_DATA being set, and then yields 1.1 without any version query.
                LOGGER.info("[DorvevelEngine/VkProbe] Android — Vulkan 1.1 ACTIVE via launcher backend. "
                    + "natives={}", NativeResourceManager.areNativesBundled());
                support = VulkanSupport.VULKAN_1_1;
                // Because this branch returns early, the feature manager is probed here directly
                // with the 1.1 version.
                VulkanFeatureManager.get().probeFromApiVersion(VulkanInitializer.VK_API_VER_1_1);
                return support;
            }
            LOGGER.info("[DorvevelEngine/VkProbe] No Vulkan capability → NONE");
            // NONE is reached only with no bundled natives, no external classes, no positive LWJGL
            // version and no Android signs.
            support = VulkanSupport.NONE;
            return support;
        }

        // ── Trigger VulkanFeatureManager probe ───────────────────────────────
        if (!VulkanFeatureManager.get().isProbed()) {
            // Runs only after the natives-or-libs branch, and only if the feature manager has not
            // been probed yet. When both sources report 0, the 1.1 constant is passed instead.
            int apiVer = VulkanInitializer.getVulkanApiVersion();
            if (apiVer == 0) apiVer = probeVulkanVersionViaLwjgl();
            VulkanFeatureManager.get().probeFromApiVersion(apiVer > 0 ? apiVer : VulkanInitializer.VK_API_VER_1_1);
        }

        return support;
    }

    /** Mapping API version ke VulkanSupport enum. */
    private static VulkanSupport tierFromApiVersion(final int apiVer) {
        // Thresholds are tested from highest to lowest, so the first one reached wins. Any value
        // below the 1.2 constant, including 0 or a negative number, maps to VULKAN_1_1, so this
        // helper never returns NONE.
        if (apiVer >= VulkanInitializer.VK_API_VER_1_3) return VulkanSupport.VULKAN_1_3;
        if (apiVer >= VulkanInitializer.VK_API_VER_1_2) return VulkanSupport.VULKAN_1_2;
        return VulkanSupport.VULKAN_1_1;
    }

    /**
     * Coba deteksi Vulkan API version via LWJGL bindings langsung.
     * Return 0 jika LWJGL Vulkan tidak tersedia.
     */
    private static int probeVulkanVersionViaLwjgl() {
        try {
            // The classes are loaded reflectively with initialization off, so this class needs no
            // compile-time reference to LWJGL and no static initializer runs just to test
            // presence.
            final ClassLoader cl = VulkanProbe.class.getClassLoader();
            Class.forName("org.lwjgl.vulkan.VK10", false, cl);
            // VK11.vkEnumerateInstanceVersion adalah cara paling akurat
            Class<?> vk11 = Class.forName("org.lwjgl.vulkan.VK11", false, cl);
            // The version comes back through this one-element array. The call's own return value
            // is not read, so ver[0] stays 0 if nothing is written.
            int[] ver = new int[1];
            Method m = vk11.getMethod("vkEnumerateInstanceVersion", int[].class);
            // Null is the receiver because the method is static; the cast makes the int array the
            // single argument.
            m.invoke(null, (Object) ver);
            LOGGER.info("[DorvevelEngine/VkProbe] LWJGL vkEnumerateInstanceVersion → 0x{}", Integer.toHexString(ver[0]));
            return ver[0];
        } catch (Exception e) {
            // Bindings without a loader or driver, or a 1.0 loader without the query: the engine
            // needs 1.1, so 0.
            return 0;
        }
    }

    // ── Environment Detection ─────────────────────────────────────────────────

    private static void detectEnvironment() {
        // Termux — check PREFIX env, user.home, and Termux class
        String dataDir = System.getenv("PREFIX");
        // Missing properties default to an empty string, so the contains checks never see null;
        // PREFIX can be null and is tested before use.
        String home = System.getProperty("user.home", "");
        if ((dataDir != null && dataDir.contains("com.termux"))
            || home.contains("com.termux")
            || classExists("com.termux.app.TermuxActivity")) {
            isTermux = true;
            detectedLauncher = "Termux";
        }

        // Mojo Launcher — check classes, system property, env vars, and paths
        if (classExists("net.mojo.launcher.MojoLauncher")
            || classExists("net.mojo.android.MojoActivity")
            || System.getProperty("mojo.launcher", "").length() > 0
            || containsPath(System.getenv("MOD_ANDROID_RUNTIME"), "mojo")
            || containsPath(System.getProperty("user.dir", ""), "artdeell.mojo")
            || containsPath(System.getenv("ANDROID_DATA"), "mojo")) {
            // Any one of six signals is enough. containsPath makes the path checks null-safe and
            // case-insensitive, so an unset MOD_ANDROID_RUNTIME simply counts as false.
            isMojoLauncher   = true;
            detectedLauncher = "Mojo";
        }

        // PojavLauncher — check launcher classes
        if (classExists("net.kdt.pojavlaunch.PojavApplication")
            || classExists("net.kdt.pojavlaunch.LauncherActivity")) {
            // Pojav is checked last, so it overwrites an earlier Termux or Mojo name: with both
            // Termux and Pojav found, the name is PojavLauncher but isTermux stays true.
            isPojavLauncher  = true;
            detectedLauncher = "PojavLauncher";
        }

        // Generic Android
        if (!isTermux && !isMojoLauncher && !isPojavLauncher) {
            // The generic Android name is used only when no launcher flag is set and ANDROID_DATA
            // exists; otherwise an unmatched name stays Unknown.
            String androidData = System.getenv("ANDROID_DATA");
            if (androidData != null) detectedLauncher = "Android";
        }

        // GPU family detection (best-effort from common props)
        String renderer = System.getProperty("ro.hardware.vulkan", "");
        // The hardware, board and platform values are lowercased before the substring tests.
        String hw       = System.getProperty("ro.hardware", "").toLowerCase();
        String soc      = System.getProperty("ro.product.board", "").toLowerCase();
        String chip     = System.getProperty("ro.hardware.platform", "").toLowerCase();
        // The branches are tried in order and the first match wins, so explicit GPU names take
        // priority over the board and platform patterns further down. If nothing matches, the
        // family stays Unknown.
        if (renderer.contains("mali") || hw.contains("mali") || chip.contains("mali")) {
            detectedGpuFamily = "Mali";
        } else if (renderer.contains("adreno") || hw.contains("adreno") || soc.contains("adreno")) {
            detectedGpuFamily = "Adreno";
        } else if (renderer.contains("powervr") || hw.contains("powervr")) {
            detectedGpuFamily = "PowerVR";
        } else if (renderer.contains("imagination") || hw.contains("imagination")) {
            detectedGpuFamily = "PowerVR";
        } else if (soc.contains("mt") || soc.contains("dimensity") || chip.contains("mt")) {
            // Any board or platform containing mt qualifies once the earlier names have failed;
            // for example, a board mt6893 gives Mali (Dimensity).
            detectedGpuFamily = "Mali (Dimensity)";
        } else if (soc.contains("exynos") || chip.contains("exynos")) {
            detectedGpuFamily = "Mali (Exynos)";
        } else if (soc.contains("kirin") || chip.contains("kirin")) {
            detectedGpuFamily = "Mali (Kirin)";
        } else if (soc.contains("snapdragon") || chip.contains("sm8")) {
            // Snapdragon is recognised by name on the board, or by sm8 appearing in the platform
            // value.
            detectedGpuFamily = "Adreno (Snapdragon)";
        }

        LOGGER.info("[DorvevelEngine/VkProbe] Env: launcher={} gpu={} termux={} mojo={} pojav={}",
            detectedLauncher, detectedGpuFamily, isTermux, isMojoLauncher, isPojavLauncher);
    }

    // ── Public Query API ─────────────────────────────────────────────────────

    /** True jika class-class Vulkanmod Android sudah ada di classpath. */
    public static boolean areLibsPresent() {
        // Each getter from here on runs the full probe on first use, so calling any of them can
        // trigger class lookups, environment reads and logging.
        if (support == null) probe();
        return libsPresent;
    }

    /** True jika native Vulkan di-bundle. */
    public static boolean areNativesBundled() {
        if (support == null) probe();
        return nativesBundled;
    }

    /** True jika Vulkan mode aktif (tidak NONE). */
    public static boolean isVulkanActive() {
        // True for every tier other than NONE, including the 1.1 launcher fallback.
        if (support == null) probe();
        return support != VulkanSupport.NONE;
    }

    /** Vulkan tier support level. */
    public static VulkanSupport getSupport() { return support; }

    /** Launcher yang terdeteksi. */
    public static String getDetectedLauncher() {
        if (support == null) probe();
        return detectedLauncher;
    }

    /** GPU family yang terdeteksi (Mali, Adreno, PowerVR). */
    public static String getDetectedGpuFamily() {
        if (support == null) probe();
        return detectedGpuFamily;
    }

    public static boolean isTermux() {
        if (support == null) probe();
        return isTermux;
    }

    public static boolean isMojoLauncher() {
        if (support == null) probe();
        return isMojoLauncher;
    }

    public static boolean isPojavLauncher() {
        if (support == null) probe();
        return isPojavLauncher;
    }

    /** Force re-probe. */
    public static void reset() {
        // Clearing support makes the next getter or probe() call run detection again. The launcher
        // flags and name go back to defaults because detectEnvironment only ever sets them to true
        // or overwrites them on a match.
        support        = null;
        libsPresent    = false;
        nativesBundled = false;
        detectedLauncher = "Unknown";
        isTermux       = false;
        isMojoLauncher = false;
        isPojavLauncher = false;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static boolean classExists(final String cls) {
        // Initialization is off, so no static initializer runs. A LinkageError for a class that is
        // found but cannot be linked also counts as absent.
        try { Class.forName(cls, false, VulkanProbe.class.getClassLoader()); return true; }
        catch (ClassNotFoundException | LinkageError ignored) { return false; }
    }

    private static boolean containsPath(final String path, final String fragment) {
        // Null-safe and case-insensitive: a null path gives false, and a path containing Mojo
        // matches the fragment mojo.
        return path != null && path.toLowerCase().contains(fragment.toLowerCase());
    }
}
