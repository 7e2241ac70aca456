package com.dorvevel.engine.mixin.render;

import com.dorvevel.engine.vulkan.SwapChainController;
import com.dorvevel.engine.vulkan.VulkanInitializer;
import com.dorvevel.engine.vulkan.VulkanProbe;

import net.minecraft.class_1041;
import net.minecraft.class_323;
import net.minecraft.class_3678;
import net.minecraft.class_543;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into {@link net.minecraft.class_1041} (net.minecraft.client.util.Window)
 * to keep the Vulkan swap-chain in step with window size changes.
 */
@Mixin(class_1041.class)
public abstract class WindowMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/window");

    /**
     * After the constructor runs, log the window and framebuffer dimensions.
     */
    @Inject(
        method = "<init>(Lnet/minecraft/client/WindowEventHandler;Lnet/minecraft/client/util/MonitorTracker;Lnet/minecraft/client/WindowSettings;Ljava/lang/String;Ljava/lang/String;)V",
        at = @At("RETURN"),
        require = 0
    )
    private void cloudeengine$onWindowCreate(class_3678 eventHandler, class_323 monitorTracker, class_543 settings, String videoMode, String title, CallbackInfo ci) {
        // This only logs, and only when the probe reports Vulkan as active.
        if (!VulkanProbe.isVulkanActive()) return;

        class_1041 self = (class_1041) (Object)this;
        LOGGER.info("[DorvevelEngine/Window] Window created: {}×{} framebuffer: {}×{}",
            self.method_4480(), self.method_4507(), self.method_4489(), self.method_4506());
    }

    /**
     * Intercept window size changes.
     *
     * <p>Passes the new dimensions to {@link SwapChainController} and, when
     * Vulkan is available, recreates the swap-chain immediately.
     */
    @Inject(
        method = "onWindowSizeChanged",
        at = @At("RETURN"),
        require = 0
    )
    private void cloudeengine$onWindowResize(CallbackInfo ci) {
        // Runs at RETURN, after the window has handled the resize, so the getters below return the
        // new size.
        if (!VulkanProbe.isVulkanActive()) return;

        class_1041 self = (class_1041) (Object)this;
        int w = self.method_4480();
        int h = self.method_4507();
        LOGGER.debug("[CloudeEngine/Window] Resize \u2192 {}\u00d7{}", w, h);
        // The controller gets the size whenever the probe reports Vulkan as active. Recreation
        // below additionally requires isVulkanAvailable.
        SwapChainController.onWindowResize(w, h);

        if (VulkanInitializer.isVulkanAvailable()) {
            // The swap chain is recreated synchronously inside the resize callback.
            VulkanInitializer.recreateSwapchain();
        }
    }

    /**
     * Intercept the framebuffer-resize callback, which can fire without a
     * window size change.
     */
    @Inject(
        method = "onFramebufferSizeChanged",
        at = @At("RETURN"),
        require = 0
    )
    private void cloudeengine$onFramebufferResize(long window, int width, int height, CallbackInfo ci) {
        if (!VulkanProbe.isVulkanActive()) return;

        LOGGER.debug("[DorvevelEngine/Window] Framebuffer resize \u2192 {}\u00d7{}", width, height);
        // This only passes the framebuffer size on. Unlike the window resize, it triggers no
        // swap-chain recreation here.
        SwapChainController.onWindowResize(width, height);
    }
}
