/*
 * Hooks the Android Vulkan swap chain so SwapChainController can shape it: after init returns, a
 * one-time setup passes the VulkanProbe tier to the controller, each presentImage call is timed
 * and the elapsed nanoseconds go to the controller, and the image-count and present-mode getters
 * return the controller's preference in place of the original value. All state here is static, so
 * every swap chain instance shares the same timing fields and configured flag.
 */
package com.dorvevel.engine.mixin.vulkan;

import com.dorvevel.engine.vulkan.SwapChainController;
import com.dorvevel.engine.vulkan.VulkanProbe;

import net.vulkanmod.android.AndroidSwapChain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Vulkan Swap Chain Mixin for Android (AndroidSwapChain).
 *
 * Targets: net.vulkanmod.android.AndroidSwapChain
 *
 * Injection points:
 *  ① init(): configure image count and present mode after swap chain creation
 *  ② presentImage(): frame timing hooks
 *  ③ getImageCount(): override image count
 *  ④ getPresentMode(): override present mode
 */
@Mixin(value = AndroidSwapChain.class, remap = false)
public abstract class AndroidSwapChainMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/swapchain");

    // Per-frame timing for adaptive tuning
    private static long cloudeengine$frameStart = 0L;
    /**
     * Refreshed from SwapChainController.getFramesAhead() after every present.
     */
    private static int  cloudeengine$framesAhead = 0;

    /**
     * Static, so configuration is attempted once for all swap chains, not once per init.
     */
    private static boolean cloudeengine$configured = false;

    // ====== ① init() — configure after swap chain creation ======

    @Inject(method = "init", at = @At("RETURN"), require = 0, remap = false)
    private void cloudeengine$onSwapChainInit(CallbackInfo ci) {
        configureIfNeeded();
    }

    // ====== ② presentImage() — frame timing hooks ======

    @Inject(method = "presentImage", at = @At("HEAD"), require = 0, remap = false)
    private void cloudeengine$onPresentHead(CallbackInfo ci) {
        // The HEAD hook stores the start time and the RETURN hook reads it; a presentImage that
        // throws skips the RETURN hook, and the next HEAD call overwrites the stale value.
        cloudeengine$frameStart = System.nanoTime();
        SwapChainController.onFrameBegin();
    }

    @Inject(method = "presentImage", at = @At("RETURN"), require = 0, remap = false)
    private void cloudeengine$onPresentReturn(CallbackInfo ci) {
        // Only the presentImage body is measured: a start of 1,000,000 ns and a return at
        // 1,400,000 ns report 400,000 ns.
        long frameNs = System.nanoTime() - cloudeengine$frameStart;
        SwapChainController.onFrameEnd(frameNs);
        cloudeengine$framesAhead = SwapChainController.getFramesAhead();
    }

    // ====== ③ getImageCount() — override image count ======

    @Inject(method = "getImageCount", at = @At("RETURN"), cancellable = true,
            require = 0, remap = false)
    private void cloudeengine$onGetImageCount(CallbackInfoReturnable<Integer> cir) {
        if (!VulkanProbe.isVulkanActive()) return;
        int preferred = SwapChainController.getPreferredImageCount();
        // Zero or a negative value means no preference, so the original count is returned
        // unchanged.
        if (preferred > 0) {
            cir.setReturnValue(preferred);
        }
    }

    // ====== ④ getPresentMode() — override present mode ======

    @Inject(method = "getPresentMode", at = @At("RETURN"), cancellable = true,
            require = 0, remap = false)
    private void cloudeengine$onGetPresentMode(CallbackInfoReturnable<Integer> cir) {
        if (!VulkanProbe.isVulkanActive()) return;
        int mode = SwapChainController.getPreferredPresentMode();
        // Zero is a valid mode here; only a negative value keeps the original result.
        if (mode >= 0) {
            cir.setReturnValue(mode);
        }
    }

    // ====== Helpers ======

    private static void configureIfNeeded() {
        if (cloudeengine$configured) return;
        // The flag is set before the probe, so a null or NONE tier at the first init is never
        // retried on later inits.
        cloudeengine$configured = true;
        VulkanProbe.VulkanSupport tier = VulkanProbe.getSupport();
        if (tier == null || tier == VulkanProbe.VulkanSupport.NONE) return;
        SwapChainController.configure(tier);
        // The log reads the values back from the controller after configure, so it shows what the
        // getter hooks will actually return.
        LOGGER.info("[DorvevelEngine/SwapChain] Configured: tier={} imageCount={} presentMode={}",
                tier, SwapChainController.getPreferredImageCount(),
                SwapChainController.presentModeName());
    }
}
