/*
 * Runs the client-side startup: loads the config, decides between Vulkan and OpenGL, brings
 * subsystems up in a fixed order, then registers a key binding, a resource reload listener and
 * three client event handlers. The useVulkan result from resolveGraphicsApi and the config's
 * engine flags decide which Vulkan steps run during init. CLIENT_STARTED gets a second chance
 * after the window exists: it finishes surface setup and re-inits the command recorder, texture
 * streamer and frame sync once Vulkan is available. The config object captured as cfg is shared
 * with those handlers, so first-run tier defaults written here steer the post-start tuning.
 * CLIENT_STOPPING saves the config and tears down the subsystems.
 */
package com.dorvevel.engine;

import com.dorvevel.engine.compat.ModCompatLayer;
import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.hud.DorvevelEngineOptimizationScreen;
import com.dorvevel.engine.mdi.MultiDrawRenderer;
import com.dorvevel.engine.memory.ChunkBufferPool;
import com.dorvevel.engine.memory.CpuScheduler;
import com.dorvevel.engine.memory.GcOptimizer;
import com.dorvevel.engine.network.OptOutProtocol;
import com.dorvevel.engine.network.PingOptimizer;
import com.dorvevel.engine.network.SafePacketListener;
import com.dorvevel.engine.render.AdvancedPipeline;
import com.dorvevel.engine.render.DirectBufferAllocator;
import com.dorvevel.engine.render.texture.AsyncTextureStreamer;
import com.dorvevel.engine.shader.ShaderCompiler;
import com.dorvevel.engine.util.FastMath;
import com.dorvevel.engine.util.GpuTier;
import com.dorvevel.engine.vulkan.NativeResourceManager;
import com.dorvevel.engine.vulkan.SwapChainController;
import com.dorvevel.engine.vulkan.UpdateChecker;
import com.dorvevel.engine.vulkan.VkCommandRecorder;
import com.dorvevel.engine.vulkan.VulkanFenceTracker;
import com.dorvevel.engine.vulkan.VulkanFrameSync;
import com.dorvevel.engine.vulkan.VulkanInitializer;
import com.dorvevel.engine.vulkan.VulkanProbe;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DorvevelEngine v1.0.3 — Client entrypoint
 *
 * Initialization sequence:
 *  1. Config load
 *  2. Ping optimization
 *  3. Graphics API resolution (VulkanProbe → VK availability)
 *  4. GPU tier detection → mobile/desktop defaults
 *  5. NativeResourceManager.init() — only when Vulkan is in use
 *  6. VulkanInitializer.init() — background Vulkan init (if preferred)
 *  7. VkCommandRecorder.init() — only when Vulkan is available
 *  8. AsyncTextureStreamer.init()
 *  9. VulkanFrameSync.init()
 * 10. Swap chain configuration — only when Vulkan is in use
 * 11. ShaderCompiler.init()
 * 12. Remaining subsystems + key binding
 * 13. Resource reload listener — flush streamer on pack reload
 * 14. Lifecycle and tick handlers
 *
 * On CLIENT_STARTED:
 *  → finishSurfaceInit(windowHandle) is called if the device is ready but Vulkan is not yet available
 *  → Vulkan-dependent subsystems are re-initialised once Vulkan is available
 *  → Post-start tuning: FPS cap + AO + mipmaps
 */
public class DorvevelEngineClient implements ClientModInitializer {

    /**
     * Uses the same logger name as the common entrypoint's MOD_ID, so client and common output
     * land in one log category.
     */
    public static final Logger LOGGER =
            LoggerFactory.getLogger("cloudeengine");

    /**
     * Null until onInitializeClient registers the binding; the END_CLIENT_TICK handler reads it,
     * and that handler is only registered after the assignment.
     */
    public static class_304 SETTINGS_KEY;

    /**
     * The order matters: config first, then API choice, natives, Vulkan init, and only then the
     * subsystems that check whether Vulkan is available.
     */
    @Override
    public void onInitializeClient() {
        LOGGER.info("[CloudeEngine] \u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        LOGGER.info("[DorvevelEngine] \u2551  DorvevelEngine v1.0.3                           \u2551");
        LOGGER.info("[DorvevelEngine] \u2551  Standalone Vulkan Rendering Engine        \u2551");
        LOGGER.info("[CloudeEngine] \u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        // Loading comes before any get(), and cfg is captured by the lambdas below, so the
        // handlers read this same object later.
        DorvevelEngineConfig.load();
        PingOptimizer.apply();
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();

        LOGGER.info("[DorvevelEngine] Config: profile={} api={} entityLod={}",
                cfg.hardwareProfile, cfg.graphicsApi, cfg.entityLod);

        UpdateChecker.checkAsync();

        // For OPENGL no probe runs, so getSupport() on the next line may return null; the swap
        // chain step guards against that.
        boolean useVulkan = resolveGraphicsApi(cfg);

        VulkanProbe.VulkanSupport tier = VulkanProbe.getSupport();
        LOGGER.info("[DorvevelEngine] Graphics: active={} tier={}", useVulkan, tier);

        // Ensure cfg.useVulkanEngine is always consistent with engineMode
        boolean engineModeWantsVulkan =
                cfg.engineMode == DorvevelEngineConfig.EngineMode.VULKAN;
        // Only writes when the two disagree, e.g. engineMode VULKAN with useVulkanEngine false
        // sets it to true and saves once; on later starts they already match and nothing is
        // written.
        if (cfg.useVulkanEngine != engineModeWantsVulkan) {
            cfg.useVulkanEngine = engineModeWantsVulkan;
            DorvevelEngineConfig.save();
            LOGGER.info("[DorvevelEngine] Synced cfg.useVulkanEngine → {} (mirrored from engineMode)",
                    engineModeWantsVulkan);
        }

        GpuTier.Tier gpuTier = GpuTier.get();
        // The tier values go only into a newly created config. On later starts the values in the
        // file stand, the profile included.
        if (!DorvevelEngineConfig.wasNewlyCreated()) {
            LOGGER.info("[DorvevelEngine] Profile kept as user choice: {}", cfg.hardwareProfile);
        } else {
            // Runs only on the first start; it saves the config, so the next start takes the other
            // branch. wasNewlyCreated() is read again in CLIENT_STARTED to limit AO and mipmap
            // changes to that same first run.
            applyMobileDefaults(gpuTier, useVulkan);
            LOGGER.info("[DorvevelEngine] First run — mobile defaults applied: {}",
                    DorvevelEngineConfig.get().hardwareProfile);
        }
        LOGGER.info("[DorvevelEngine] GPU tier: {} android={}", gpuTier, GpuTier.isAndroid());

        // Natives load only when the API resolved to Vulkan, not when only the config flag asks
        // for it.
        if (useVulkan) {
            NativeResourceManager.init();
            LOGGER.info("[DorvevelEngine] Natives: shaderc={} vma={} abi={}",
                    NativeResourceManager.isShadercLoaded(),
                    NativeResourceManager.isVmaLoaded(),
                    NativeResourceManager.getAbi());
        }

        // The OR means a config with useVulkanEngine true still starts the Vulkan initializer even
        // when the resolved API is OpenGL.
        if (useVulkan || cfg.useVulkanEngine) {
            // Init with surface=0; finishSurfaceInit() is called later in CLIENT_STARTED.
            VulkanInitializer.init(0L);

            // Wait up to 8 s for background Vulkan init
            VulkanInitializer.waitForInit(8000L);
            LOGGER.info("[DorvevelEngine] VkEngine: available={} gpu='{}' api={}",
                    VulkanInitializer.isVulkanAvailable(),
                    VulkanInitializer.getGpuName(),
                    VulkanInitializer.getVulkanApiVersion());
        }

        // If Vulkan is not available yet, the recorder is skipped here and the CLIENT_STARTED
        // handler calls its init once finishSurfaceInit has made Vulkan available.
        if (VulkanInitializer.isVulkanAvailable()) {
            VkCommandRecorder.init();
            LOGGER.info("[DorvevelEngine] VkCommandRecorder: ready. pool={}/4096",
                    VkCommandRecorder.getPoolUsed());
        }

        // The streamer is always created, Vulkan or not. The pool figures in the log are literals
        // chosen by GpuTier.isMobile(), not values read from the streamer, and anisotropy is
        // capped at 16 only for display, so 32.0 logs as 16.
        AsyncTextureStreamer.init();
        LOGGER.info("[DorvevelEngine] AsyncTextureStreamer: vulkan={} pool={}×{}KB af={}x dim={}",
                AsyncTextureStreamer.get().isVulkanActive(),
                GpuTier.isMobile() ? 8 : 16, 4096,
                (int) Math.min(16f, AsyncTextureStreamer.get().getMaxAnisotropy()),
                AsyncTextureStreamer.get().getMaxImageDimension());

        // Frame sync is initialised without a Vulkan check and is re-initialised in CLIENT_STARTED
        // when Vulkan becomes available.
        VulkanFrameSync.init();
        LOGGER.info("[DorvevelEngine] VulkanFrameSync: {} frames-in-flight sync objects, initialised={}",
                VulkanFrameSync.FRAMES_IN_FLIGHT, VulkanFrameSync.isInitialised());

        // Needs a resolved Vulkan API and a known, non-NONE tier. The present-mode override counts
        // from 0, so any negative value leaves the tier's choice; the image-count override applies
        // only above 0.
        if (useVulkan && tier != null && tier != VulkanProbe.VulkanSupport.NONE) {
            SwapChainController.configure(tier);
            if (cfg.vulkanPresentModeOverride >= 0)
                SwapChainController.overridePresentMode(cfg.vulkanPresentModeOverride);
            if (cfg.vulkanImageCountOverride > 0)
                SwapChainController.overrideImageCount(cfg.vulkanImageCountOverride);
            LOGGER.info("[DorvevelEngine] SwapChain: {} images={} ahead={}",
                    SwapChainController.presentModeName(),
                    SwapChainController.getPreferredImageCount(),
                    SwapChainController.getFramesAhead());
        }

        ShaderCompiler.init();
        LOGGER.info("[DorvevelEngine] ShaderCompiler: available={}",
                ShaderCompiler.isCompilerAvailable());

        SafePacketListener.register();
        GcOptimizer.apply();
        ModCompatLayer.detect();
        CpuScheduler.elevateRenderThread();
        DirectBufferAllocator.init();
        ChunkBufferPool.init();
        FastMath.init();
        // The 8192 in this log is a literal, not a value read from FastMath.
        LOGGER.info("[DorvevelEngine] FastMath LUT: {} entries initialised", 8192);
        OptOutProtocol.register();

        // The binding object is stored so the tick handler can poll its presses; the key code and
        // translation keys are passed as they stand.
        SETTINGS_KEY = KeyBindingHelper
                .registerKeyBinding(new class_304(
                        "key.cloudeengine.settings",
                        82,
                        "category.cloudeengine"
                ));

        // ── Resource reload listener ──
        // Fires when player switches/adds/removes resource packs mid-session.
        // Flushes in-flight uploads then re-inits the streamer.
        ResourceManagerHelper
                .get(class_3264.field_14188)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        // This identifier names the listener when Fabric registers it.
                        return class_2960.method_60655("cloudeengine", "async_streamer_reload");
                    }

                    @Override
                    public void method_14491(class_3300 manager) {
                        // get() can be null if the streamer was never created, so flush and shutdown
                        // are skipped then. Flush runs first so in-flight uploads finish, and shutdown
                        // stops the transfer thread before it purges their buffers.
                        AsyncTextureStreamer old = AsyncTextureStreamer.get();
                        if (old != null) {
                            LOGGER.info("[DorvevelEngine] Resource reload — flushing AsyncTextureStreamer...");
                            old.flush();
                            old.shutdown();
                        }
                        // Runs even when old was null, so after any reload a fresh streamer
                        // exists.
                        AsyncTextureStreamer.init();
                        LOGGER.info("[DorvevelEngine] AsyncTextureStreamer re-initialised after pack reload.");
                    }
                });

        // ── Post-start tuning ──
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            // One try wraps all the tuning, so an exception in any step skips every step after it,
            // including the options save, and is only logged.
            try {
                // Wait for the background Vulkan init thread started by VulkanInitializer.init().
                VulkanInitializer.waitForInit(10_000);

                // Device exists but no surface yet: finish surface init with the window handle.
                if (VulkanInitializer.isDeviceReady() && !VulkanInitializer.isVulkanAvailable()) {
                    // If the window lookup throws, wh stays 0 and finishSurfaceInit receives the
                    // same 0 that init was first given.
                    long wh = 0L;
                    try {
                        wh = client.method_22683().method_4490();
                    } catch (Throwable ignored) {}
                    VulkanInitializer.finishSurfaceInit(wh);
                }

                // Re-init Vulkan-dependent subsystems now that Vulkan is available.
                if (VulkanInitializer.isVulkanAvailable()) {
                    // These run again even if they already ran during onInitializeClient because
                    // Vulkan was available then.
                    VkCommandRecorder.init();
                    AsyncTextureStreamer.init();        // re-init with Vulkan upload path
                    VulkanFrameSync.init();
                    LOGGER.info("[DorvevelEngine] CLIENT_STARTED: Vulkan ready. gpu='{}' android={}",
                            VulkanInitializer.getGpuName(),
                            VulkanInitializer.isAndroidNativePath());
                } else if (cfg.engineMode == DorvevelEngineConfig.EngineMode.VULKAN
                        && !VulkanInitializer.isAndroidNativePath()) {
                    LOGGER.warn("[DorvevelEngine] CLIENT_STARTED: Vulkan requested but unavailable — running OpenGL.");
                }

                // Only raises the cap, never lowers it: on MOBILE a cap of 60 becomes 120, while a
                // cap of 144 stays. DESKTOP and MIDRANGE share 260, and any other tier, e.g.
                // MINIMAL, targets 90.
                if (cfg.aggressiveFpsPush) {
                    // Raise the FPS cap to a tier-dependent target.
                    int targetFps = switch (GpuTier.get()) {
                        case DESKTOP  -> 260;
                        case MIDRANGE -> 260;
                        case MOBILE   -> 120;
                        default       -> 90;
                    };
                    // The current option value is cast to int before the comparison.
                    if ((int) client.field_1690.method_42524().method_41753() < targetFps) {
                        client.field_1690.method_42524().method_41748(targetFps);
                        LOGGER.info("[DorvevelEngine] FPS cap → {} (tier={})", targetFps, GpuTier.get());
                    }
                }

                // Needs all three: the flag, a mobile tier and a first run. Its own try keeps a
                // failure here from skipping the mipmap step and the save.
                if (cfg.ambientOcclusionOffMobile
                        && GpuTier.isMobile()
                        && DorvevelEngineConfig.wasNewlyCreated()) {
                    try { client.field_1690.method_41792().method_41748(false); }
                    catch (Exception ignored) {}
                }

                if (cfg.reducedMipmapMobile
                        && GpuTier.isMobile()
                        && DorvevelEngineConfig.wasNewlyCreated()) {
                    try {
                        // Clamp mipmap levels to at most 2.
                        int cur = (int) client.field_1690.method_42563().method_41753();
                        // E.g. 4 becomes 2, while 0, 1 or 2 are left alone.
                        if (cur > 2) {
                            client.field_1690.method_42563().method_41748(2);
                        }
                    }
                    catch (Exception ignored) {}
                }

                // flush options to disk
                client.field_1690.method_1640();

            } catch (Exception e) {
                // Only the message is logged, which can be null; the stack trace is dropped.
                LOGGER.warn("[DorvevelEngine] Post-start tuning error: {}", e.getMessage());
            }
        });

        // Config is saved before anything is torn down. Fences are waited on before they are freed
        // and before frame sync, the recorder and the initializer are destroyed, with initializer
        // cleanup last. The streamer is null-checked because get() may have nothing to return.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            DorvevelEngineConfig.save();
            ShaderCompiler.clearCache();
            SwapChainController.reset();
            MultiDrawRenderer.shutdown();
            AdvancedPipeline.shutdown();
            AsyncTextureStreamer streamer = AsyncTextureStreamer.get();
            if (streamer != null) streamer.shutdown();
            VulkanFenceTracker.INSTANCE.waitAll();
            VulkanFenceTracker.INSTANCE.free();
            VulkanFrameSync.destroy();
            VkCommandRecorder.shutdown();
            VulkanInitializer.cleanup();
            LOGGER.info("[DorvevelEngine] v1.0.3 shutdown complete.");
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The while loop consumes every press queued since the last tick; the screen opens
            // only while client.field_1755 is null, so presses with a screen already open just
            // drain.
            while (SETTINGS_KEY.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new DorvevelEngineOptimizationScreen(null));
                }
            }
        });

        // MDI and Panama in this line are the config flags mdiEnabled and nativeChunkStreaming,
        // not live subsystem state.
        LOGGER.info("[DorvevelEngine] READY v1.0.3. VkEngine={} CmdRec={} MDI={} Panama={} api={}",
                VulkanInitializer.isVulkanAvailable(),
                VkCommandRecorder.isInitialized(),
                DorvevelEngineConfig.get().mdiEnabled,
                DorvevelEngineConfig.get().nativeChunkStreaming,
                VulkanInitializer.getVulkanApiVersion());
    }

    /**
     * OPENGL never probes. VULKAN and AUTO both probe and return true unless the result is NONE,
     * and differ only in how they log. The switch covers the three constants with no default.
     */
    private boolean resolveGraphicsApi(DorvevelEngineConfig cfg) {
        return switch (cfg.graphicsApi) {
            case OPENGL -> {
                LOGGER.info("[DorvevelEngine] API=OPENGL");
                yield false;
            }
            case VULKAN -> {
                VulkanProbe.VulkanSupport probe = VulkanProbe.probe();
                if (probe == VulkanProbe.VulkanSupport.NONE) {
                    LOGGER.warn("[DorvevelEngine] API=VULKAN but libs unavailable → OpenGL");
                    yield false;
                }
                yield true;
            }
            case AUTO -> {
                VulkanProbe.VulkanSupport probe = VulkanProbe.probe();
                boolean ok = probe != VulkanProbe.VulkanSupport.NONE;
                LOGGER.info("[DorvevelEngine] API=AUTO → {}", ok ? "VULKAN" : "OPENGL");
                yield ok;
            }
        };
    }

    /**
     * Overwrites fields for the detected tier and saves, on the first start only. For example,
     * MIDRANGE gets 96 MB with Vulkan and 128 MB without.
     */
    private void applyMobileDefaults(GpuTier.Tier tier, boolean vk) {
        // Fields a branch does not set keep the values loaded from the file.
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        switch (tier) {
            // MIDRANGE keeps a lighter set: it turns no LOD, thermal or occlusion options on or
            // off.
            case MIDRANGE -> {
                cfg.hardwareProfile           = DorvevelEngineConfig.HardwareProfile.LIT;
                cfg.memoryPoolMb              = vk ? 96 : 128;
                cfg.aggressiveFpsPush         = true;
                cfg.skipSkyRenderOptimization = true;
                cfg.zeroTickOptimization      = true;
                cfg.terrainBatching           = true;
                cfg.chunkMeshOptimization     = true;
                cfg.reducedParticlePhysics    = true;
                cfg.fastMath                  = true;
            }
            case MOBILE -> {
                cfg.hardwareProfile           = DorvevelEngineConfig.HardwareProfile.BALANCED;
                // E.g. MOBILE with Vulkan gets 64 MB, without it 96 MB.
                cfg.memoryPoolMb              = vk ? 64 : 96;
                cfg.entityStackRendering      = true;
                cfg.geometryLod               = true;
                cfg.entityLod                 = true;
                cfg.directBufferPipeline      = true;
                cfg.dynamicRenderDistance     = true;
                cfg.thermalGuard              = true;
                cfg.adaptiveOptimizer         = true;
                cfg.chunkMeshOptimization     = true;
                cfg.reducedParticlePhysics    = true;
                cfg.fastMath                  = true;
                cfg.skipSkyRenderOptimization = true;
                cfg.gcOptimization            = true;
                cfg.reducedMipmapMobile       = true;
                // Setting this and reducedMipmapMobile here is what lets CLIENT_STARTED change AO
                // and mipmaps on this same first run.
                cfg.ambientOcclusionOffMobile = true;
                cfg.zeroTickOptimization      = true;
                cfg.terrainBatching           = true;
                cfg.aggressiveFpsPush         = true;
                // MOBILE and MINIMAL switch occlusion culling off explicitly; the other branches
                // leave it as loaded.
                cfg.gpuOcclusionCulling       = false;
            }
            case MINIMAL -> {
                cfg.hardwareProfile           = DorvevelEngineConfig.HardwareProfile.LIT;
                cfg.memoryPoolMb              = vk ? 48 : 64;
                cfg.geometryLod               = true;
                cfg.entityLod                 = true;
                cfg.thermalGuard              = true;
                cfg.entityBudgetManager       = true;
                cfg.adaptiveOptimizer         = true;
                cfg.chunkMeshOptimization     = true;
                cfg.reducedParticlePhysics    = true;
                cfg.fastMath                  = true;
                cfg.skipSkyRenderOptimization = true;
                cfg.entityStackRendering      = true;
                cfg.gcOptimization            = true;
                cfg.reducedMipmapMobile       = true;
                cfg.ambientOcclusionOffMobile = true;
                cfg.zeroTickOptimization      = true;
                cfg.terrainBatching           = true;
                // Only MINIMAL sets a culling radius and turns the entity budget manager on.
                cfg.entityCullingRadius       = 128;
                cfg.aggressiveFpsPush         = true;
                cfg.gpuOcclusionCulling       = false;
            }
            // This branch keeps the loaded profile and memory pool size.
            default -> {
                // Desktop and other tiers still get the general performance toggles.
                cfg.zeroTickOptimization   = true;
                cfg.reducedParticlePhysics = true;
                cfg.terrainBatching        = true;
                cfg.chunkMeshOptimization  = true;
                cfg.fastMath               = true;
                cfg.aggressiveFpsPush      = true;
            }
        }
        // Saving here persists the tier values, so later starts take the kept-profile branch and
        // leave them unchanged.
        DorvevelEngineConfig.save();
    }
}
