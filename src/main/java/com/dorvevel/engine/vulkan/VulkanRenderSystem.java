package com.dorvevel.engine.vulkan;

import com.dorvevel.engine.DorvevelEngineCore;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dorvevel Engine — Vulkan Render System
 *
 * Bridge JNI dari Java side → libcloudeengine_native.so
 * Semua panggilan native hanya dilakukan kalau library berhasil di-load.
 */
public final class VulkanRenderSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/native");

    /**
     * Volatile so that a load on one thread is visible to the checks on other threads.
     */
    private static volatile boolean nativeLoaded = false;

    private VulkanRenderSystem() {}

    // ── Library load ─────────────────────────────────────────────────────────

    /**
     * Load libcloudeengine_native.so via System.loadLibrary().
     * Aman dipanggil berkali-kali — idempotent.
     *
     * Kalau library tidak ada, log info dan return (jangan throw).
     */
    public static void loadNative() {
        // nativeLoaded is set only after a successful load, so after a failure every call tries
        // loading again. Only UnsatisfiedLinkError is absorbed; any other error from loadLibrary
        // reaches the caller.
        if (nativeLoaded) return;
        try {
            System.loadLibrary("cloudeengine_native");
            nativeLoaded = true;
            LOGGER.info("[DorvevelEngine/Native] cloudeengine_native loaded OK");
        } catch (UnsatisfiedLinkError e) {
            // Library tidak di-bundle — engine tetap jalan tanpa native path
            LOGGER.info("[DorvevelEngine/Native] cloudeengine_native not bundled — GL render path active (normal for base build).");
            LOGGER.info("[DorvevelEngine/Native]   Run BUILD_TERMUX.sh to compile + bundle the JNI native for full Vulkan draw path.");
        }
    }

    // ── Native declarations ───────────────────────────────────────────────────

    /** @return 0 = sukses, non-zero = gagal (raw VkResult) */
    public static native int  nativeInit(long windowHandle, int width, int height);

    public static native void nativeSubmitVertices(ByteBuffer vertices, int vertexCount,
                                                   ByteBuffer indices, int indexCount);

    public static native void nativeFlushAndPresent();

    public static native int  nativeRecreateSwapchain(int width, int height);

    public static native void nativeDestroy();

    // ── Java-side API ─────────────────────────────────────────────────────────

    /**
     * Init Vulkan renderer.
     *
     * @param windowHandle  native window handle
     * @param width         lebar window
     * @param height        tinggi window
     */
    public static void init(final long windowHandle,
                            final int  width,
                            final int  height) {
        // Without the library every method here returns without effect. init, recreateSwapchain
        // and destroy check only nativeLoaded, while submit and flush also require
        // DorvevelEngineCore.isVulkanActive().
        if (!nativeLoaded) return;
        try {
            final int result = nativeInit(windowHandle, width, height);
            // Any non-zero VkResult, positive or negative, is reported as a failure. Only 0 marks
            // Vulkan ready.
            if (result != 0) {
                LOGGER.error("[DorvevelEngine/Native] nativeInit returned VkResult {}", result);
                DorvevelEngineCore.reportVulkanFailure(
                        new RuntimeException("VkResult=" + result));
            } else {
                DorvevelEngineCore.markVulkanReady();
            }
        } catch (Throwable t) {
            LOGGER.error("[DorvevelEngine/Native] nativeInit threw", t);
            DorvevelEngineCore.reportVulkanFailure(t);
        }
    }

    /**
     * Submit vertex + index buffer ke native renderer.
     * Error hanya di-log di level debug.
     */
    public static void submitVertices(final java.nio.ByteBuffer vertices,
                                      final int vertexCount,
                                      final java.nio.ByteBuffer indices,
                                      final int indexCount) {
        // Hanya submit kalau DorvevelEngine Vulkan aktif
        if (!nativeLoaded || !DorvevelEngineCore.isVulkanActive()) return;
        try {
            // Failures here are logged at debug level and never reported, so a failing submit does
            // not turn Vulkan off. A failing flushAndPresent does.
            nativeSubmitVertices(vertices, vertexCount, indices, indexCount);
        } catch (Throwable t) {
            LOGGER.debug("[DorvevelEngine/Native] submitVertices error: {}", t.getMessage());
        }
    }

    /**
     * Flush frame dan present. Kegagalan dilaporkan sebagai Vulkan failure.
     */
    public static void flushAndPresent() {
        // Hanya panggil kalau sudah confirm Vulkan aktif
        if (!nativeLoaded || !DorvevelEngineCore.isVulkanActive()) return;
        try {
            nativeFlushAndPresent();
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/Native] flushAndPresent threw: {}", t.getMessage());
            DorvevelEngineCore.reportVulkanFailure(t);
        }
    }

    /**
     * Recreate swapchain saat surface resize / rotation.
     */
    public static void recreateSwapchain(final int width, final int height) {
        if (!nativeLoaded) return;
        // The returned code is ignored; only a thrown error is logged.
        try { nativeRecreateSwapchain(width, height); }
        catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/Native] recreateSwapchain threw: {}", t.getMessage());
        }
    }

    /** Destroy semua Vulkan resource. */
    public static void destroy() {
        if (!nativeLoaded) return;
        try { nativeDestroy(); }
        catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/Native] destroy threw: {}", t.getMessage());
        }
    }

    public static boolean isNativeLoaded() { return nativeLoaded; }
}
