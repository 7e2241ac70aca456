package com.dorvevel.engine.mixin.render;

import com.dorvevel.engine.vulkan.NativeResourceManager;
import com.dorvevel.engine.vulkan.VulkanInitializer;
import com.dorvevel.engine.vulkan.VulkanProbe;
import com.mojang.blaze3d.systems.RenderSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into {@link RenderSystem} that triggers Vulkan initialization once
 * the renderer is initialized and logs renderer shutdown.
 */
@Mixin(value = RenderSystem.class, remap = true)
public abstract class RenderSystemMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/rendersys");

    /**
     * Intercept the global renderer initialization and run
     * {@link VulkanInitializer#init()} when Vulkan is active.
     */
    @Inject(method = "initRenderer", at = @At("RETURN"), require = 0)
    private static void cloudeengine$onRendererInit(int debugVerbosity, boolean syncDebug, CallbackInfo ci) {
        // The GL context is current here, so the GPU detection that found none at client init can
        // read the GL strings.
        NativeResourceManager.detectGpu();
        // The gate uses VulkanProbe, because VulkanInitializer's availability is only known after
        // init() below runs.
        if (!VulkanProbe.isVulkanActive()) return;

        LOGGER.info("[DorvevelEngine/RenderSys] Renderer initialized — triggering VulkanInitializer.");
        try {
            // Runs at RETURN, so renderer initialization has finished first. A throw is logged and
            // startup continues, with isVulkanAvailable reporting whatever state init left.
            VulkanInitializer.init();
            LOGGER.info("[DorvevelEngine/RenderSys] VkInit complete: available={}",
                VulkanInitializer.isVulkanAvailable());
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            LOGGER.error("[DorvevelEngine/RenderSys] VulkanInitializer threw: {}", e.getMessage());
        }
    }

    /**
     * Hook on the render-call queue replay; currently does nothing.
     */
    @Inject(method = "replayQueue", at = @At("HEAD"), require = 0, remap = false)
    private static void cloudeengine$onReplayQueue(CallbackInfo ci) {
    }

    /**
     * Shutdown hook; logs when Vulkan was available.
     */
    @Inject(method = "shutdownRenderer", at = @At("HEAD"), require = 0, remap = false)
    private static void cloudeengine$onShutdown(CallbackInfo ci) {
        // This hook only logs; it cancels nothing and changes no state.
        if (VulkanInitializer.isVulkanAvailable()) {
            LOGGER.info("[DorvevelEngine/RenderSys] Renderer shutting down.");
        }
    }
}
