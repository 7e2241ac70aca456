package com.dorvevel.engine.mixin.render;

import com.dorvevel.engine.DorvevelEngineClient;
import com.dorvevel.engine.DorvevelEngineCore;
import com.dorvevel.engine.vulkan.VulkanBridge;
import com.dorvevel.engine.vulkan.VulkanRenderSystem;

import net.minecraft.class_286;
import net.minecraft.class_9801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * BufferRenderer draw-call interceptor.
 *
 * <p>Targets {@link class_286}
 * ({@code void draw(BuiltBuffer)}) and intercepts every
 * draw call via a {@link CallbackInfo}.  When {@link DorvevelEngineCore#isVulkanActive()}
 * is {@code true} AND {@link VulkanRenderSystem#isNativeLoaded()} is {@code true},
 * we forward the buffer to {@link VulkanBridge#submitDrawCall} and cancel the
 * original GL call.
 *
 * <p>{@code require=0} means this is non-fatal if the method is renamed —
 * the mod continues without this injection but does not crash.
 */
@Mixin(value = class_286.class, remap = true)
public abstract class BufferRendererMixin {

    /**
     * Intercept {@code BufferRenderer.draw(BuiltBuffer)}.
     *
     * <p>Parameter / return types:
     * <ul>
     *   <li>Param: {@link class_9801} (BuiltBuffer)</li>
     *   <li>Returns: {@code void}</li>
     * </ul>
     */
    @Inject(
        method  = "draw(Lnet/minecraft/client/render/BuiltBuffer;)V",
        at      = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void cloudeengine$interceptDraw(class_9801 buffer, CallbackInfo ci) {
        // Both flags are checked on every draw. If either is false, the GL draw runs unchanged.
        if (!DorvevelEngineCore.isVulkanActive()) return;
        if (!VulkanRenderSystem.isNativeLoaded()) return;
        try {
            // If submission throws, the buffer is left to the GL path, so the draw goes through GL
            // instead of being dropped.
            VulkanBridge.submitDrawCall(buffer);
        } catch (Exception e) {
            // This can fire once per draw call, so it is logged at debug level.
            DorvevelEngineClient.LOGGER.debug(
                "[DorvevelEngine/BufferRenderer] VulkanBridge.submitDrawCall failed: {}", e.getMessage());
            return; // native failed — let the original GL draw run
        }
        // Cancel only after a successful submit. Cancelling earlier would skip the draw on both
        // paths when submission throws.
        ci.cancel();
    }
}
