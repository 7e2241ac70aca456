/*
 * Brackets each world render with per-frame bookkeeping for the engine's subsystems. At the head
 * of renderWorld it stamps the start time, resets frame-scoped pools and batchers, and gives both
 * frustum cullers a projection-view matrix built from the camera; a second head hook builds the
 * occlusion height map. At the return it closes the batchers and cullers and, when Vulkan is
 * available, flushes and ends the command recording. It then feeds the measured frame time into
 * stats, adaptive tuning, the thermal FPS cap, render distance and memory control. The two static
 * fields carry the start time and the entity count from the start hook to the end hook.
 */
package com.dorvevel.engine.mixin.render;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.culling.ChunkFrustumCuller;
import com.dorvevel.engine.culling.FrustumCuller;
import com.dorvevel.engine.entity.AdaptiveOptimizer;
import com.dorvevel.engine.entity.EntityBudgetManager;
import com.dorvevel.engine.entity.EntityFrameBudget;
import com.dorvevel.engine.entity.EntityStackManager;
import com.dorvevel.engine.hud.FrameStats;
import com.dorvevel.engine.mdi.MultiDrawRenderer;
import com.dorvevel.engine.memory.MemoryBudgetManager;
import com.dorvevel.engine.pvp.PvpFpsBooster;
import com.dorvevel.engine.render.EntityBatchCoordinator;
import com.dorvevel.engine.render.GpuOcclusionCuller;
import com.dorvevel.engine.render.GpuResidentDrawer;
import com.dorvevel.engine.render.InstanceBatchRenderer;
import com.dorvevel.engine.render.TextureAtlasOptimizer;
import com.dorvevel.engine.render.VulkanEntityRenderer;
import com.dorvevel.engine.render.texture.AsyncTextureStreamer;
import com.dorvevel.engine.util.MathPool;
import com.dorvevel.engine.util.MatrixStackPool;
import com.dorvevel.engine.util.VulkanInstance;
import com.dorvevel.engine.vulkan.VkCommandRecorder;
import com.dorvevel.engine.vulkan.VulkanFrameSync;
import com.dorvevel.engine.vulkan.VulkanInitializer;
import com.dorvevel.engine.vulkan.VulkanPipelineStateCache;
import com.dorvevel.engine.world.DynamicRenderController;
import com.dorvevel.engine.world.ThermalGuard;

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GameRenderer mixin — frame-level hooks.
 * 
 * Hooks into the game renderer to:
 *   1. Track frame timing for adaptive optimizer
 *   2. Execute deferred chunk rendering commands
 *   3. Reset per-frame statistics
 */
@Mixin(class_757.class)
public abstract class GameRendererMixin {

    /**
     * Static, so it is shared by every renderer instance; the start hook overwrites it each frame
     * and the end hook reads it.
     */
    private static long cloudeengine$frameStart = System.nanoTime();
    /**
     * Zeroed at frame start and filled from InstanceBatchRenderer at frame end, then passed to
     * AdaptiveOptimizer.
     */
    private static int cloudeengine$visibleEntities = 0;

    @Inject(method = "renderWorld",
            at = @At("HEAD"), require = 0)
    private void cloudeengine$onFrameStart(class_9779 tickCounter, CallbackInfo ci) {
        cloudeengine$frameStart = System.nanoTime();

        // Reset per-frame systems
        VulkanInstance.beginFrame();
        // Called before the pipeline cache and the command recorder begin their frame.
        VulkanFrameSync.waitForCurrentFrame();
        VulkanPipelineStateCache.INSTANCE.beginFrame();
        // The end hook checks the same condition before it executes chunk commands, ends the
        // recording and advances the frame sync.
        if (VulkanInitializer.isVulkanAvailable()) {
            VkCommandRecorder.beginFrame();
        }
        MathPool.resetFrame();
        MatrixStackPool.resetFrame();
        EntityBudgetManager.beginFrame();
        EntityStackManager.clear();
        EntityBatchCoordinator.beginFrame();
        InstanceBatchRenderer.beginFrame();
        VulkanEntityRenderer.beginFrame();
        GpuResidentDrawer.beginFrame();
        MultiDrawRenderer.beginFrame();
        TextureAtlasOptimizer.beginFrame();
        EntityFrameBudget.beginFrame();
        cloudeengine$visibleEntities = 0;

        // Frustum of this frame's camera (world coordinates) for the entity and chunk cullers
        class_310 mc = class_310.method_1551();
        class_4184 cam = mc.field_1773.method_19418();
        // Perspective from the FOV option in degrees and the framebuffer aspect; the float cast on
        // the width prevents integer division, so 1920/1080 gives 1.78 rather than 1. The near
        // plane is 0.05 and the far plane is an option value times 64, so 12 gives 768. Pitch, yaw
        // plus 180 and the negated camera position then map world coordinates into the view.
        Matrix4f projView = new Matrix4f()
                .perspective((float) Math.toRadians(mc.field_1690.method_41808().method_41753()),
                        (float) mc.method_22683().method_4489() / mc.method_22683().method_4506(),
                        0.05f, mc.field_1690.method_42503().method_41753() * 64.0f)
                .rotateX((float) Math.toRadians(cam.method_19329()))
                .rotateY((float) Math.toRadians(cam.method_19330() + 180.0f))
                .translate((float) -cam.method_19326().field_1352, (float) -cam.method_19326().field_1351,
                        (float) -cam.method_19326().field_1350);
        // Both cullers receive the same matrix, so entity and chunk tests in this frame use one
        // frustum.
        FrustumCuller.captureFrame(projView);
        ChunkFrustumCuller.captureFrame(projView);
    }

    /**
     * This is a second HEAD hook on renderWorld. An exception from buildHeightMap is swallowed so
     * it cannot abort the frame; an Error (a serious fault) is not.
     */
    @Inject(method = "renderWorld",
            at = @At("HEAD"), require = 0)
    private void cloudeengine$onFrameStartLate(class_9779 tickCounter, CallbackInfo ci) {
        // Build the occlusion height map at the start of the frame
        try {
            // An Exception here only leaves the height map unbuilt for this frame.
            GpuOcclusionCuller.buildHeightMap();
        } catch (Exception e) {
            // Non-critical — skipped on failure
        }
    }

    @Inject(method = "renderWorld",
            at = @At("RETURN"), require = 0)
    private void cloudeengine$onFrameEnd(class_9779 tickCounter, CallbackInfo ci) {
        // Time since the head stamp: 16,666,667 ns gives 16.67 ms. The nanoseconds go to
        // AdaptiveOptimizer and the milliseconds go to ThermalGuard.
        long frameNanos = System.nanoTime() - cloudeengine$frameStart;
        float frameMs = frameNanos / 1_000_000f;
        
        cloudeengine$visibleEntities = InstanceBatchRenderer.getFrameEntityCount();
        // Only this end call is guarded; an exception from the other end calls propagates out of
        // the hook.
        try { MultiDrawRenderer.endFrame(); } catch (Exception ignored) {}
        GpuResidentDrawer.endFrame();
        VulkanEntityRenderer.endFrame();
        ChunkFrustumCuller.endFrame();
        FrustumCuller.endFrame();

        // Flush deferred chunk commands, finish the command recording and
        // advance the frame sync.
        if (VulkanInitializer.isVulkanAvailable()) {
            // Deferred chunk commands are flushed before the recording ends, and the frame sync
            // advances last.
            VkCommandRecorder.executeChunkCommands();
            VkCommandRecorder.endFrame();
            VulkanFrameSync.advanceFrame();
        }

        FrameStats.onFrameEnd();
        PvpFpsBooster.onFrameEnd(FrameStats.getSmoothFps());
        AdaptiveOptimizer.onFrameEnd(frameNanos, cloudeengine$visibleEntities);

        // Thermal guard: apply its frame cap to the max-FPS option
        ThermalGuard.onFrameEnd(frameMs);
        // A positive cap lowers the max-FPS option when it exceeds the cap, so cap 60 with option
        // 144 sets 60. A negative cap with the option below 120 sets it to the configured dynamic
        // target. A cap of zero changes nothing.
        int thermalCap = ThermalGuard.getFrameCap();
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1690 != null) {
            int cur = mc.field_1690.method_42524().method_41753();
            if (thermalCap > 0 && cur > thermalCap) {
                mc.field_1690.method_42524().method_41748(thermalCap);
            } else if (thermalCap < 0 && cur < 120) {
                // Dynamic FPS cap: restore toward configured target
                DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
                if (cfg.dynamicFpsTarget > 0) {
                    // Clamped to 260: a target of 300 becomes 260, a target of 90 stays 90. The
                    // value is written even when it is below the current option, and a target of 0
                    // or less leaves the option unchanged.
                    int target = Math.min(cfg.dynamicFpsTarget, 260);
                    mc.field_1690.method_42524().method_41748(target);
                }
            }
        }
        // Dynamic Render Controller — adjust render distance automatically
        DynamicRenderController.onFrameEnd(FrameStats.getSmoothFps());

        // Memory budget enforcement
        MemoryBudgetManager.tick();

        // Drain completed async texture uploads
        AsyncTextureStreamer streamer = AsyncTextureStreamer.get();
        // get() may return null; no uploads are drained in that frame.
        if (streamer != null) streamer.drainCompletedUploads();
    }
}
