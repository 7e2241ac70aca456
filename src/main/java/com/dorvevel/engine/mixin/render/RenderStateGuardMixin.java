package com.dorvevel.engine.mixin.render;

import com.dorvevel.engine.vulkan.VulkanPipelineStateCache;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects alongside every {@code net.minecraft.client.gui.screen.Screen.render}
 * call to force-restore a known good RenderSystem state.
 *
 * <h3>What we reset before render and on init</h3>
 * <ul>
 *   <li>{@code RenderSystem.enableBlend()} + {@code defaultBlendFunc()}.</li>
 *   <li>{@code RenderSystem.disableDepthTest()}.</li>
 *   <li>{@code RenderSystem.colorMask(true, true, true, true)} — enables all
 *       channels.</li>
 *   <li>{@code RenderSystem.disableCull()}.</li>
 *   <li>{@code RenderSystem.disableScissor()}.</li>
 * </ul>
 *
 * <h3>What we reset after render</h3>
 * <ul>
 *   <li>{@code RenderSystem.enableDepthTest()} + {@code RenderSystem.enableCull()}.</li>
 * </ul>
 *
 * <p>The pipeline state cache is invalidated after each of these.
 *
 * <h3>INVARIANT</h3>
 * This mixin is purely additive (HEAD/RETURN injections) and cancels nothing.
 * Every state call is wrapped in {@code try/catch} so a state-reset failure
 * never propagates as a render crash.
 */
@Mixin(class_437.class)
public abstract class RenderStateGuardMixin {

    /**
     * HEAD of every Screen render: sets a known GUI state, then drops cached pipeline state,
     * because the calls change state without going through the cache.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void cloudeengine$resetStateBeforeRender(
            class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        cloudeengine$safeReset();
        VulkanPipelineStateCache.INSTANCE.invalidateAll();
    }

    /**
     * Matches only the no-argument init() descriptor.
     */
    @Inject(method = {"init()V"}, at = @At("HEAD"), require = 0)
    private void cloudeengine$resetStateOnInit(CallbackInfo ci) {
        cloudeengine$safeReset();
        VulkanPipelineStateCache.INSTANCE.invalidateAll();
    }

    /**
     * At RETURN only depth test and culling are turned back on. Blend, color mask and scissor stay
     * as set at HEAD.
     */
    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void cloudeengine$restoreStateAfterRender(
            class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        cloudeengine$safeRestore();
        VulkanPipelineStateCache.INSTANCE.invalidateAll();
    }

    // ── Safe state helpers ───────────────────────────────────────────────────

    private static void cloudeengine$safeReset() {
        // Each call has its own try, so one failure does not skip the rest. Catching Throwable
        // also covers Errors.
        try { RenderSystem.enableBlend(); }            catch (Throwable ignored) {}
        try { RenderSystem.defaultBlendFunc(); }       catch (Throwable ignored) {}
        try { RenderSystem.disableDepthTest(); }       catch (Throwable ignored) {}
        try { RenderSystem.colorMask(true, true, true, true); } catch (Throwable ignored) {}
        try { RenderSystem.disableCull(); }            catch (Throwable ignored) {}
        try { RenderSystem.disableScissor(); }         catch (Throwable ignored) {}
    }

    private static void cloudeengine$safeRestore() {
        // Restore depth test.
        try { RenderSystem.enableDepthTest(); }        catch (Throwable ignored) {}
        // Restore culling.
        try { RenderSystem.enableCull(); }             catch (Throwable ignored) {}
    }
}
