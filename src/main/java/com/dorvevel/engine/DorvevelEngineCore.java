package com.dorvevel.engine;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.config.DorvevelEngineConfig.EngineMode;
import com.dorvevel.engine.vulkan.VulkanInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DorvevelEngine v1.0.3 — Core Driver Controller
 *
 * Tracks whether the Vulkan pipeline is active at runtime WITHOUT ever
 * overwriting or resetting the persistent user configuration.
 *
 * <h3>Critical invariant</h3>
 * {@code DorvevelEngineConfig.get().engineMode} is <em>never</em> mutated by this
 * class. Only the in-memory {@link #vulkanReady} / {@link #vulkanFailed} flags
 * change at runtime. This means:
 * <ul>
 *   <li>Vulkan init fails at runtime → {@link #vulkanFailed} = true,
 *       but the saved engine mode still reads VULKAN.</li>
 *   <li>Status label shows “Vulkan (Failed — OpenGL active)” — user preference unchanged.</li>
 * </ul>
 */
public final class DorvevelEngineCore {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/core");

    /** Runtime-only pipeline flag. Does NOT write to config. */
    private static volatile boolean vulkanReady = false;

    /** True if Vulkan was requested but failed this session. */
    private static volatile boolean vulkanFailed = false;

    /**
     * No instances; all state is static and per session.
     */
    private DorvevelEngineCore() {}

    /* ─────────────────────────────────────────────────────────────────────────
     * Public API
     * ───────────────────────────────────────────────────────────────────────── */

    /**
     * Returns true if Vulkan is currently the active rendering engine.
     * This requires {@link #vulkanReady} (runtime state) in addition to the saved config.
     * The saved config still reads VULKAN even if vulkanReady is false (fallback
     * to OpenGL for this session only).
     */
    public static boolean isVulkanActive() {
        // Both conditions must hold: config requests Vulkan AND init succeeded.
        return vulkanReady
                && DorvevelEngineConfig.get().engineMode == EngineMode.VULKAN;
    }

    /**
     * Mark Vulkan as successfully initialised. Does NOT change the config.
     */
    public static void markVulkanReady() {
        // Clearing the failed flag lets a later successful init replace an earlier failure.
        vulkanReady  = true;
        vulkanFailed = false;
        LOGGER.info("[DorvevelEngine/Core] ✔ Vulkan pipeline is ACTIVE — EngineMode=VULKAN");
    }

    /**
     * Call this when Vulkan initialisation fails.
     * <b>Does NOT mutate {@code cfg.engineMode}</b> — the user's preference is
     * preserved. Only the runtime session falls back to OpenGL.
     *
     * @param cause  the exception that triggered the failure (logged, not stored)
     */
    public static void reportVulkanFailure(Throwable cause) {
        vulkanReady  = false;
        vulkanFailed = true;
        LOGGER.warn("[DorvevelEngine/Core] ⚠ Vulkan FAILED — falling back to OpenGL pipeline (runtime only).");
        LOGGER.warn("[DorvevelEngine/Core]   User preference preserved in cloudeengine.json (EngineMode NOT changed).");
        // cause may be null. Only its message goes to warn; the stack trace is logged at debug
        // only.
        if (cause != null) {
            LOGGER.warn("[DorvevelEngine/Core]   Failure reason: {}", cause.getMessage());
            LOGGER.debug("[DorvevelEngine/Core]   Full stack trace:", cause);
        }
    }

    /** Returns true after a runtime Vulkan failure (even if config still says VULKAN). */
    public static boolean isVulkanFailed() {
        // Stays true until markVulkanReady runs, regardless of config changes.
        return vulkanFailed;
    }

    /**
     * Returns the status label for UI display, reflecting the runtime state
     * and, while neither active nor failed, the configured engine mode.
     */
    public static String getEngineStatusLabel() {
        // Active is checked before failed, so a markVulkanReady after a failure shows Active.
        // Failed is checked before the config, so a failure overrides the Initialising label.
        if (isVulkanActive()) {
            return VulkanInitializer.isAndroidNativePath()
                    ? "§aVulkan (Active — Android)§r"
                    : "§aVulkan (Active)§r";
        }
        if (vulkanFailed) {
            return "§cVulkan (Failed — OpenGL active)§r";
        }
        // Neither flag is set yet, so only the saved mode is left to report. VULKAN here means the
        // outcome is still pending.
        EngineMode m = DorvevelEngineConfig.get().engineMode;
        if (m == EngineMode.VULKAN) {
            return "§eVulkan (Initialising…)§r";
        }
        return "§7OpenGL (Active)§r";
    }
}
