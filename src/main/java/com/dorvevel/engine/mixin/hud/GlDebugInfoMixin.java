package com.dorvevel.engine.mixin.hud;

import com.dorvevel.engine.vulkan.VulkanInitializer;
import com.dorvevel.engine.DorvevelEngineCore;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Overrides the GL debug-info strings (vendor, renderer, version) when
 * DorvevelEngine is handling rendering.
 *
 * Only active (cancels GL-sourced strings) when {@link DorvevelEngineCore#isVulkanActive()}
 * is true — pure GL sessions fall through to the real OpenGL strings.
 */
@Pseudo
@Mixin(targets = "com.mojang.blaze3d.platform.GlUtil", remap = false)
public abstract class GlDebugInfoMixin {

    @Inject(method = "getVendor", at = @At("HEAD"), cancellable = true, require = 0)
    private static void cloudeengine$overrideVendor(org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<String> cir) {
        if (!DorvevelEngineCore.isVulkanActive()) return;
        String vendor = VulkanInitializer.getGpuVendor();
        // An empty vendor string, or "unknown" before Vulkan init, falls back to a fixed label.
        cir.setReturnValue(vendor.isEmpty() || vendor.equals("unknown") ? "DorvevelEngine / Vulkan" : vendor);
    }

    @Inject(method = "getRenderer", at = @At("HEAD"), cancellable = true, require = 0)
    private static void cloudeengine$overrideRenderer(org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<String> cir) {
        if (!DorvevelEngineCore.isVulkanActive()) return;
        String gpu = VulkanInitializer.getGpuName();
        cir.setReturnValue(gpu.isEmpty() || gpu.equals("unknown") ? "DorvevelEngine Vulkan Engine" : gpu);
    }

    @Inject(method = "getOpenGLVersion", at = @At("HEAD"), cancellable = true, require = 0)
    private static void cloudeengine$overrideApiVersion(org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<String> cir) {
        if (!DorvevelEngineCore.isVulkanActive()) return;
        int api = VulkanInitializer.getVulkanApiVersion();
        // Same decoding as DebugHudMixin.apiVerStr; keep the two in step so the F3 text and this
        // string agree.
        String ver = api == 0 ? "1.1"
                : ((api >>> 22) & 0x7F) + "." + ((api >>> 12) & 0x3FF);
        cir.setReturnValue("Vulkan " + ver + " — DorvevelEngine");
    }
}
