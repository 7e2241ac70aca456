package com.dorvevel.engine.mixin.render;

import com.dorvevel.engine.vulkan.SwapChainController;
import com.dorvevel.engine.vulkan.VulkanProbe;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into {@link net.minecraft.class_437} (Screen) so that screen
 * dimensions follow the VkSwapchain dimensions reported by
 * {@link SwapChainController}.
 */
@Mixin(class_437.class)
public abstract class ScreenScaleMixin {
    /**
     * The screen's width and height are overwritten below when the swap chain disagrees with the
     * passed size.
     */
    @Shadow public int field_22789;
    @Shadow public int field_22790;

    /**
     * Once screen init has stored the passed-in size (before the widgets are laid out), patch the
     * dimensions if the swap chain size differs from it.
     */
    @Inject(
        method = "init(Lnet/minecraft/client/MinecraftClient;II)V",
        at = @At(value = "FIELD", target = "Lnet/minecraft/class_437;field_22790:I", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER),
        require = 0
    )
    private void cloudeengine$fixScreenDimensions(class_310 client, int w, int h, CallbackInfo ci) {
        if (!VulkanProbe.isVulkanActive()) return;

        int scW = SwapChainController.getSwapchainWidth();
        int scH = SwapChainController.getSwapchainHeight();

        // A zero or negative swap-chain size leaves the passed-in dimensions untouched.
        if (scW > 0 && scH > 0) {
            // Convert physical pixels back to GUI units
            int guiScale = 1;
            if (client != null && client.method_22683() != null) {
                // The scale factor is truncated to int and floored at 1 so the divisions below
                // cannot divide by zero. For example, 2560×1440 at scale 2 becomes 1280×720.
                guiScale = (int) client.method_22683().method_4495();
                if (guiScale < 1) guiScale = 1;
            }

            int logicalW = scW / guiScale;
            int logicalH = scH / guiScale;

            // Only override if the passed-in dimensions differ by more than 2
            if (Math.abs(logicalW - w) > 2 || Math.abs(logicalH - h) > 2) {
                // Differences of up to 2 units keep the passed size. For example, w = 1279 against
                // a logical 1280 is left alone.
                this.field_22789 = logicalW;
                this.field_22790 = logicalH;
            }
        }
    }
}
