package com.dorvevel.engine.render;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.vulkan.VulkanCapabilities;

import java.util.Arrays;

import org.lwjgl.opengl.GL11C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texture Atlas bind optimizer.
 *
 * What this module does:
 *   - Track the last bound texture ID per GL texture unit
 *   - Report redundant binds of the same ID so callers can skip them
 *   - Detect GL_ARB_bindless_texture support at init
 *
 * Stats:
 *   getSkippedBinds()   → number of binds reported as redundant this frame
 *   isBindlessAvailable() → was GL_ARB_bindless_texture detected?
 */
public final class TextureAtlasOptimizer {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/texture");

    private static final int MAX_UNITS = 8;
    // Last bound texture ID per unit (-1 = unknown / never bound)
    private static final int[] lastBoundId = new int[MAX_UNITS];
    private static int activeUnit = 0;
    private static volatile int skippedBinds = 0;
    private static boolean bindlessSupported = false;

    private TextureAtlasOptimizer() {}

    public static void init() {
        // -1 marks an unknown unit. Negative IDs are never skipped, so an unknown unit cannot
        // match.
        Arrays.fill(lastBoundId, -1);
        skippedBinds     = 0;
        bindlessSupported = false;

        // Detect GL_ARB_bindless_texture via extension string
        try {
            // A null result or any exception leaves bindless reported as unavailable.
            String ext = org.lwjgl.opengl.GL11C.glGetString(org.lwjgl.opengl.GL11C.GL_EXTENSIONS);
            if (ext != null) bindlessSupported = ext.contains("GL_ARB_bindless_texture");
        } catch (Throwable ignored) {}

        LOG.info("[DorvevelEngine/Texture] Atlas optimizer: bindless={} vulkan={}",
                 bindlessSupported, VulkanCapabilities.getVersionLabel());
    }

    /**
     * Skip count covers one frame only.
     */
    public static void beginFrame() { skippedBinds = 0; }

    /** Must be called whenever the active texture unit changes (glActiveTexture). */
    public static void onActiveTexture(int glTextureEnum) {
        // GL_TEXTURE0 + n selects unit n. Units 8 and above, or non-texture enums, are not
        // tracked, so shouldSkipBind never skips a bind on them.
        activeUnit = glTextureEnum - org.lwjgl.opengl.GL13C.GL_TEXTURE0;
        if (activeUnit < 0 || activeUnit >= MAX_UNITS) activeUnit = -1;
    }

    /**
     * Check if this texture bind can be skipped.
     *
     * @param textureId GL texture ID to bind
     * @return true  → bind was suppressed (texture already active on this unit)
     *         false → caller must actually bind the texture
     */
    public static boolean shouldSkipBind(int textureId) {
        if (!DorvevelEngineConfig.get().textureAtlasOptimization) return false;
        if (textureId < 0) return false;
        if (activeUnit < 0 || activeUnit >= MAX_UNITS) return false;
        // Only the tracked ID is compared. Binds made without this check need invalidateUnit or
        // invalidateAll, or a needed bind is wrongly suppressed.
        if (lastBoundId[activeUnit] == textureId) {
            skippedBinds++;
            return true;
        }
        // Returning false records the ID as bound, so the caller must actually bind it.
        lastBoundId[activeUnit] = textureId;
        return false;
    }

    /** Forget the cached binding for one unit. */
    public static void invalidateUnit(int unit) {
        if (unit >= 0 && unit < MAX_UNITS) lastBoundId[unit] = -1;
    }

    /** Clear the entire bind cache. */
    public static void invalidateAll() { Arrays.fill(lastBoundId, -1); }

    public static int getSkippedBinds() { return skippedBinds; }
    public static boolean isBindlessAvailable() { return bindlessSupported; }
}
