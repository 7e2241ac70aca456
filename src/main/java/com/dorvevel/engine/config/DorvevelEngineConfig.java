package com.dorvevel.engine.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DorvevelEngine settings, stored as cloudeengine.json in the game's config folder.
 *
 * There is one live instance. get() returns it from class load on, so code that runs before
 * load() sees the defaults below. load() and set() (Cancel in the settings screen) write into that
 * same instance, because callers keep the reference they got earlier.
 *
 * Every setting is a public instance field. The settings screen flips booleans by field name
 * through reflection, so a toggled setting must stay a boolean declared on this class under the
 * name the screen uses.
 */
public class DorvevelEngineConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/config");

    private static final String FILE_NAME = "cloudeengine.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Static, so Gson neither writes nor reads it. */
    private static final DorvevelEngineConfig INSTANCE = new DorvevelEngineConfig();

    /**
     * Set by load() when it found no file, and never cleared during the session: the file exists
     * again as soon as the defaults are written, so later checks cannot look at the disk.
     */
    private static boolean newlyCreated = false;

    /** Requires a restart. engineMode and useVulkanEngine are always set together. */
    public enum EngineMode { OPENGL, VULKAN }

    /** OPENGL never probes Vulkan; VULKAN and AUTO probe it at client init. */
    public enum GraphicsApi { OPENGL, VULKAN, AUTO }

    /**
     * The header badge cycles ULTRA, LIT, BALANCED. entityBudget is the base entity budget the
     * adaptive optimizer scales (x2 in BOOST, x0.6 in THERMAL_SAFE).
     */
    public enum HardwareProfile {
        ULTRA(1000), LIT(300), BALANCED(500);

        public final int entityBudget;

        HardwareProfile(int entityBudget) { this.entityBudget = entityBudget; }
    }

    // ── Engine, API, Vulkan ──────────────────────────────────────────────────

    public EngineMode      engineMode      = EngineMode.OPENGL;
    /** Mirrors engineMode == VULKAN; client init re-syncs it when the two disagree. */
    public boolean         useVulkanEngine = false;
    public GraphicsApi     graphicsApi     = GraphicsApi.AUTO;
    public HardwareProfile hardwareProfile = HardwareProfile.BALANCED;
    /** A negative value means no override; 0 is a valid present mode. */
    public int     vulkanPresentModeOverride = -1;
    /** 0 or less means no override. */
    public int     vulkanImageCountOverride  = 0;
    public boolean vulkanValidation          = false;
    public boolean vulkanFallback11          = false;
    /** Multi-draw indirect, flipped by the "Indirect Draw (MDI)" rows. */
    public boolean mdiEnabled                = false;
    public boolean nativeChunkStreaming      = false;

    // ── Render pipeline and quality ──────────────────────────────────────────

    public boolean directBufferPipeline      = false;
    public boolean renderLayerBatching       = false;
    public boolean terrainBatching           = false;
    public boolean chunkMeshOptimization     = false;
    public boolean lightingBatcher           = false;
    public boolean skipSkyRenderOptimization = false;
    public boolean fastMath                  = false;
    public boolean reducedMipmapMobile       = false;
    public boolean ambientOcclusionOffMobile = false;
    public boolean reducedParticlePhysics    = false;
    public boolean lightMapMemoize           = false;
    public boolean vertexPacking             = false;
    public boolean chunkFrustumCulling       = false;
    public boolean matrixStackPool           = false;
    public boolean uniqueOpaqueLayer         = false;
    public boolean backFaceCulling           = false;
    public boolean vulkanPipelineStateCache  = false;
    public boolean framesInFlight            = false;
    public boolean asyncTextureStreaming     = false;
    public boolean stagingBufferDma          = false;
    public boolean optimizedVertexLayout     = false;
    public boolean dualBatchTerrain          = false;
    public boolean textureAtlasOptimization  = false;
    public boolean gpuInstancing             = false;
    /** On by default; the MOBILE and MINIMAL tiers turn it off. */
    public boolean gpuOcclusionCulling       = true;
    public boolean frustumCulling            = false;
    public boolean distanceCulling           = false;

    // ── Entities ─────────────────────────────────────────────────────────────

    public boolean entityBatching            = false;
    public boolean entityStackRendering      = false;
    public boolean entityBudgetManager       = false;
    public boolean adaptiveOptimizer         = false;
    public boolean entityRenderCulling       = false;
    /** Blocks; the screen keeps it within 8..2048. */
    public int     entityRenderCullDistance  = 64;
    public boolean entityShadowCulling       = false;
    public boolean entityAnimationCulling    = false;
    public boolean entityFrameBudget         = false;
    /** Entities per frame; 0 or less turns the budget off. */
    public int     entityFrameBudgetMax      = 500;
    /** Blocks within which entities still render once the budget is spent. */
    public int     entityFrameBudgetMinDist  = 16;
    public boolean entityLod                 = false;
    public boolean entityLodLayerCulling     = false;
    public boolean geometryLod               = false;
    /** Blocks; values below 32 are raised to 32 by the LOD system. */
    public int     lodDistance               = 32;
    /** Blocks; with a LOD distance of 32 the MINIMAL tier starts at 96. */
    public int     minimalLodDistance        = 96;
    public int     entityCullingRadius       = 0;
    public boolean smartEntityOcclusion      = false;
    public boolean pauseOffScreenAnimations  = false;
    public boolean animationThrottling       = false;

    // ── Block entities ───────────────────────────────────────────────────────

    public boolean extendedBlockEntityRange  = false;
    /** Blocks; replaces a block entity renderer's render distance when larger. */
    public int     blockEntityRenderDistance = 128;
    public boolean blockEntityRenderCulling  = false;
    public int     blockEntityCullDistance   = 64;
    /** 0 turns the radius filter off; the screen recommends 32. */
    public int     blockEntityCullingRadius  = 32;

    // ── Particles, FPS, thermal ──────────────────────────────────────────────

    public boolean particleOptimizer         = false;
    public boolean particleReducer           = false;
    /** 0 or less falls back to the optimizer's default budget of 500. */
    public int     particleMaxCount          = 500;
    public int     particleFpsThreshold      = 30;
    public boolean dynamicFpsController      = false;
    /** 0 or less leaves the max-FPS option alone when the thermal cap is lifted. */
    public int     dynamicFpsTarget          = 60;
    public int     dynamicFpsLowThreshold    = 30;
    public boolean aggressiveFpsPush         = false;
    public boolean dynamicRenderDistance     = false;
    public boolean thermalGuard              = false;
    public int     thermalThresholdMs        = 50;
    public int     thermalCapFps             = 30;

    // ── Chunks, memory, network, miscellaneous ───────────────────────────────

    public boolean chunkRenderOptimizer      = false;
    public int     chunkRebuildPerTickLimit  = 16;
    public boolean chunkLodRebuildScheduler  = false;
    /** Ticks between far-chunk rebuilds; values below 2 are raised to 2. */
    public int     farChunkRebuildInterval   = 4;
    /** Capped at 6 ms while connected to a server. */
    public double  chunkBuildBudgetMs        = 8.0;
    public boolean highRenderDistanceMode    = false;
    public boolean predictiveChunks          = false;
    public boolean memoryOptimizer           = false;
    public boolean gcOptimization            = false;
    /** Fraction of the maximum heap in use that triggers a GC hint. */
    public float   memoryGcThreshold         = 0.85f;
    /** 20 ticks per second, so 100 shows as 5s. */
    public int     memoryCheckIntervalTicks  = 100;
    public int     memoryPoolMb              = 256;
    public boolean tcpNoDelay                = false;
    public boolean writeBufferWatermarks     = false;
    public boolean highPingAdapter           = false;
    public boolean pingOptimizer             = false;
    /** Packets per tick above which a debug line is logged; 0 or less turns the line off. */
    public int     packetRateLimit           = 0;
    public boolean tickStabilizer            = false;
    public boolean zeroTickOptimization      = false;
    public boolean recordingSafeMode         = false;
    public boolean joinRenderSmooth          = false;
    public int     joinSmoothChunks          = 4;
    public int     joinSmoothSeconds         = 5;
    /** 1 aggressive, 2 normal, 3 conservative, anything else off. */
    public int     advCullingLevel           = 10;
    public int     frameQueueSize            = 2;
    /** 0 means Auto. */
    public int     builderThreads            = 0;

    /** The live instance. Never null, also before load(). */
    public static DorvevelEngineConfig get() {
        return INSTANCE;
    }

    /**
     * Reads cloudeengine.json into the live instance. A missing file gives the defaults, which are
     * written out, and marks the config as newly created. A file that cannot be read or parsed,
     * an empty one, or one naming an unknown enum constant gives the defaults with a warning; it
     * is left on disk until the next save().
     */
    public static void load() {
        Path file = path();
        DorvevelEngineConfig loaded = new DorvevelEngineConfig();
        boolean missing = Files.notExists(file);
        if (missing) {
            newlyCreated = true;
        } else {
            try {
                DorvevelEngineConfig parsed =
                        GSON.fromJson(Files.readString(file), DorvevelEngineConfig.class);
                // Gson returns null for an empty file and turns an unknown enum name into a null
                // field, which the switch on graphicsApi and the profile badge would not survive.
                if (parsed == null || parsed.engineMode == null
                        || parsed.graphicsApi == null || parsed.hardwareProfile == null) {
                    throw new JsonParseException("empty file or unknown enum name");
                }
                loaded = parsed;
            } catch (Exception e) {
                LOGGER.warn("[DorvevelEngine/Config] Could not read {}, using defaults: {}",
                        FILE_NAME, e.getMessage());
            }
        }
        copyFields(loaded, INSTANCE);
        if (missing) {
            LOGGER.info("[DorvevelEngine/Config] No {} found, writing defaults.", FILE_NAME);
            save();
        }
    }

    /**
     * Writes the live instance to cloudeengine.json. Errors are logged, never thrown, because
     * steppers and button handlers call this without a try.
     */
    public static void save() {
        try {
            Path file = path();
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(INSTANCE));
        } catch (Exception e) {
            LOGGER.warn("[DorvevelEngine/Config] Could not save {}: {}", FILE_NAME, e.getMessage());
        }
    }

    /** True for the rest of the session once load() has found no file. */
    public static boolean wasNewlyCreated() {
        return newlyCreated;
    }

    /** A new instance with src's values; later changes to either do not reach the other. */
    public static DorvevelEngineConfig copy(DorvevelEngineConfig src) {
        DorvevelEngineConfig c = new DorvevelEngineConfig();
        copyFields(src, c);
        return c;
    }

    /**
     * Puts the snapshot's values into the live instance, so holders of get() see them. The caller
     * saves.
     */
    public static void set(DorvevelEngineConfig snapshot) {
        copyFields(snapshot, INSTANCE);
    }

    /** Sets hardwareProfile and saves. */
    public static void applyProfile(HardwareProfile p) {
        INSTANCE.hardwareProfile = p;
        save();
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /** Copies every instance field. All of them are primitives or enums, so this is a full copy. */
    private static void copyFields(DorvevelEngineConfig from, DorvevelEngineConfig to) {
        for (Field f : DorvevelEngineConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.set(to, f.get(from));
            } catch (IllegalAccessException e) {
                // Only reached if a field stops being public.
                throw new IllegalStateException(e);
            }
        }
    }
}
