package com.dorvevel.engine.mixin.render;

import com.dorvevel.engine.DorvevelEngineCore;
import com.dorvevel.engine.vulkan.VulkanBridge;
import com.dorvevel.engine.vulkan.VulkanRenderSystem;

import net.minecraft.class_1041;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame swap interceptor.
 *
 * <p>Targets {@link class_1041}
 * ({@code void swapBuffers()}) and intercepts the swap
 * at the very start of the method body.  When {@link DorvevelEngineCore#isVulkanActive()}
 * is {@code true} AND {@link VulkanRenderSystem#isNativeLoaded()} is {@code true},
 * we call {@link VulkanBridge#presentFrame()} and cancel the original GL swap.
 *
 * <p>{@code require=0} means this is non-fatal if the method is renamed.
 */
@Mixin(value = class_1041.class, remap = true)
public abstract class FrameSwapMixin {

    private static final Logger LOGGER =
        LoggerFactory.getLogger("cloudeengine/frameswap");

    /**
     * Intercept {@code Window.swapBuffers()}.
     *
     * <p>If Vulkan is active we present the frame via the bridge and skip the
     * GLFW swap.
     */
    @Inject(
        method  = "swapBuffers",
        at      = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void cloudeengine$interceptSwapBuffers(CallbackInfo ci) {
        // Both flags are re-checked every frame, so turning either off brings back the GLFW swap
        // on the next frame.
        if (!DorvevelEngineCore.isVulkanActive()) return;
        if (!VulkanRenderSystem.isNativeLoaded()) return;
        try {
            // A throw here leaves ci uncancelled, so the normal GL swap still presents this frame.
            VulkanBridge.presentFrame();
        } catch (Exception e) {
            LOGGER.warn("[DorvevelEngine/FrameSwap] presentFrame() threw — falling back to GL swap: {}", e.getMessage());
            return; // fall back to normal GL swap
        }
        // Reached only when presentFrame returned normally. From here no GLFW swap happens for
        // this frame.
        ci.cancel();
    }
}
