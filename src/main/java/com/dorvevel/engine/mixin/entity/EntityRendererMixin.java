/*
 * Pairs with EntityCullingMixin, which stores a per-entity detail factor before the renderer runs.
 * This class brackets the renderer's render call: the OpenGL-side upload happens at its start, and
 * the factor is cleared at its end so it does not carry over.
 */
package com.dorvevel.engine.mixin.entity;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.pvp.PvpFpsBooster;
import com.dorvevel.engine.util.VulkanInstance;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * EntityRendererMixin — FPS Booster Entity-Hook.
 *
 * Bei aktivem entityBatching und ohne Vulkan-Rendering werden vor jedem
 * Entity-Render die OpenGL-Push-Constants über PvpFpsBooster hochgeladen.
 * Nach dem Render wird die Entity-Detailstufe auf 1.0 zurückgesetzt.
 */
@Mixin(class_897.class)
public abstract class EntityRendererMixin<T extends class_1297, S extends class_10017> {

    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void cloudeengine$uploadPushConstants(
            S state, class_4587 matrices, class_4597 vertexConsumers,
            int light, CallbackInfo ci) {
        try {
            // Both guards return before the upload, so it runs only when batching is on and Vulkan
            // is inactive; the catch keeps a failed upload from stopping the render.
            if (!DorvevelEngineConfig.get().entityBatching) return;
            if (VulkanInstance.isVulkanRenderActive()) return;

            // OpenGL-Push-Constant-Simulation
            PvpFpsBooster.uploadOpenGlPushConstants();

        } catch (Exception ignored) {}
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void cloudeengine$resetLodDetail(
            S state, class_4587 matrices, class_4597 vertexConsumers,
            int light, CallbackInfo ci) {
        // Not wrapped in try: the set is unconditional, so every completed render leaves the
        // factor at 1.0 for whatever is drawn next.
        VulkanInstance.CURRENT_ENTITY_DETAIL.set(1.0f);
    }
}
