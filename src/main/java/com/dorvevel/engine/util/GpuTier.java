package com.dorvevel.engine.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GpuTier {

    private static final Logger LOGGER =
            LoggerFactory.getLogger("cloudeengine/gputier");

    public enum Tier { DESKTOP, MIDRANGE, MOBILE, MINIMAL }

    /**
     * Both values are set once in the static block and stay fixed for the life of the JVM.
     */
    private static final Tier    TIER;
    private static final boolean IS_ANDROID;

    static {
        // Read all properties FIRST, then compute in a single ternary so
        // IS_ANDROID is definitely assigned before TIER uses it.
        final String os     = System.getProperty("os.name",    "").toLowerCase();
        final String vendor = System.getProperty("java.vendor","").toLowerCase();
        final String arch   = System.getProperty("os.arch",    "").toLowerCase();
        final String vmName = System.getProperty("java.vm.name","").toLowerCase();

        final boolean androidByOs     = os.contains("android");
        final boolean androidByVendor = vendor.contains("android");
        final boolean androidByVm     = vmName.contains("dalvik");
        // Any one of these launcher variables or properties is enough to count as set.
        final boolean mojoLauncher    = System.getenv("MOJO_RENDERER") != null
                || System.getenv("LIBGL_ES") != null
                || "true".equals(System.getProperty("pojav_launcher"))
                || System.getenv("pojav_launcher") != null;
        // Termux/proot may report os=linux, so ANDROID_DATA is checked separately
        final boolean androidByData   = System.getenv("ANDROID_DATA") != null;

        // Only trust arch as android signal when os is android OR mojo/android env present —
        // never raw ARM on Linux alone (could be Pi/ARM server)
        IS_ANDROID = androidByOs || androidByVendor || androidByVm
                || mojoLauncher || androidByData
                || (arch.contains("aarch64") && os.contains("linux") && (mojoLauncher || androidByData));

        // The renderer comes from opengl.renderer, else ro.hardware.egl, else an empty string.
        final String renderer = System.getProperty("opengl.renderer",
                System.getProperty("ro.hardware.egl", "")).toLowerCase();

        // If mojo or android — never DESKTOP regardless of renderer string
        // Android GPUs: Adreno 6xx+ and Apple = midrange, software renderers = minimal, rest = mobile
        TIER = (mojoLauncher || IS_ANDROID) ?
                (renderer.contains("adreno 6") || renderer.contains("adreno 7") || renderer.contains("adreno 8")) ? Tier.MIDRANGE :
                renderer.contains("apple")     ? Tier.MIDRANGE :
                (renderer.contains("v3d") || renderer.contains("llvm") || renderer.contains("softpipe")) ? Tier.MINIMAL :
                Tier.MOBILE :
                (arch.contains("amd64") || arch.contains("x86_64")) ? Tier.DESKTOP :
                (renderer.contains("nvidia") || renderer.contains("amd")
                        || renderer.contains("intel") || renderer.contains("geforce")
                        || renderer.contains("radeon")) ? Tier.DESKTOP :
                        renderer.contains("adreno 6") || renderer.contains("adreno 7") || renderer.contains("apple") ? Tier.MIDRANGE :
                                renderer.contains("adreno 5") ? Tier.MIDRANGE :   // Adreno 5xx on desktop = rare
                                        (renderer.contains("mali") || renderer.contains("powervr")
                                                || renderer.contains("adreno")) ? Tier.MOBILE :
                                                (arch.contains("aarch64") && os.contains("linux")) ? Tier.MOBILE :
                                                        Tier.DESKTOP;

        // This is logged once, at class load.
        LOGGER.info("[DorvevelEngine] GPU tier: {} | android={} | mojo={} | arch={} | renderer='{}'",
                TIER, IS_ANDROID, mojoLauncher, arch, renderer);
    }

    public static Tier    get()            { return TIER; }
    public static boolean isAndroid()      { return IS_ANDROID; }
    /**
     * MINIMAL counts as mobile.
     */
    public static boolean isMobile()       { return TIER == Tier.MOBILE || TIER == Tier.MINIMAL; }
    public static boolean isDesktop()      { return TIER == Tier.DESKTOP; }
    /**
     * Heap buffers are used exactly for the MOBILE and MINIMAL tiers.
     */
    public static boolean useHeapBuffers() { return isMobile(); }

    private GpuTier() {}
}
