package com.dorvevel.engine.vulkan;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dorvevel Engine — Vulkan Pipeline State Cache
 *
 * Cache state pipeline di heap Java. Perubahan state yang redundan
 * (nilai sama dengan yang sudah di-cache) di-skip dan dihitung.
 *
 * Pipeline state yang di-cache:
 *   - blendEnabled, blendSrc, blendDst
 *   - depthTestEnabled, depthMask, depthFunc
 *   - cullFaceEnabled, cullFaceMode
 *   - activeTexture unit, bound texture ID
 */
public final class VulkanPipelineStateCache {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/pscache");

    // ── Singleton ─────────────────────────────────────────────────────────────
    public static final VulkanPipelineStateCache INSTANCE =
            new VulkanPipelineStateCache();

    // ── Cached state ──────────────────────────────────────────────────────────

    // Key ter-encode dari state pipeline saat ini (-1 = belum di-set)
    private volatile long currentStateKey = -1L;

    // Blend state
    private boolean blendEnabled  = false;
    private int     blendSrc      = 0;  // GL_ZERO
    private int     blendDst      = 0;  // GL_ZERO

    // Depth state
    private boolean depthTest     = false;
    private boolean depthMask     = true;
    private int     depthFunc     = 513; // GL_LESS

    // Cull state
    private boolean cullFace      = false;
    private int     cullMode      = 1029; // GL_BACK

    // Texture state
    private int     activeUnit    = 0;
    private int     boundTex0     = 0;

    // Statistics
    private final AtomicInteger skippedThisFrame = new AtomicInteger(0);
    private final AtomicLong    totalSkipped     = new AtomicLong(0);

    private VulkanPipelineStateCache() {}

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Update blend enabled state.
     * Idempotent: jika state sudah sama, perubahan di-skip.
     *
     * @param enabled true = blend aktif
     * @return true jika state sama (di-skip), false jika state berubah
     */
    public boolean setBlendEnabled(boolean enabled) {
        // Each setter returns true and counts a skip when the value is unchanged. Only a real
        // change writes the field and recomputes the key.
        if (blendEnabled == enabled) {
            skippedThisFrame.incrementAndGet();
            return true; // skipped — state sama
        }
        blendEnabled = enabled;
        recomputeKey();
        return false; // state berubah
    }

    public boolean setBlendFunc(int src, int dst) {
        if (blendSrc == src && blendDst == dst) {
            skippedThisFrame.incrementAndGet();
            return true;
        }
        blendSrc = src;
        blendDst = dst;
        recomputeKey();
        return false;
    }

    public boolean setDepthTest(boolean enabled) {
        if (depthTest == enabled) {
            skippedThisFrame.incrementAndGet();
            return true;
        }
        depthTest = enabled;
        recomputeKey();
        return false;
    }

    public boolean setDepthMask(boolean mask) {
        if (depthMask == mask) {
            skippedThisFrame.incrementAndGet();
            return true;
        }
        depthMask = mask;
        recomputeKey();
        return false;
    }

    public boolean setDepthFunc(int func) {
        if (depthFunc == func) {
            skippedThisFrame.incrementAndGet();
            return true;
        }
        depthFunc = func;
        recomputeKey();
        return false;
    }

    public boolean setCullFace(boolean enabled) {
        if (cullFace == enabled) {
            skippedThisFrame.incrementAndGet();
            return true;
        }
        cullFace = enabled;
        recomputeKey();
        return false;
    }

    public boolean setCullMode(int mode) {
        if (cullMode == mode) {
            skippedThisFrame.incrementAndGet();
            return true;
        }
        cullMode = mode;
        recomputeKey();
        return false;
    }

    public boolean setTexture(int unit, int texId) {
        // Skipped only when both the unit and the texture ID match. A change to either one stores
        // both values.
        if (activeUnit == unit && boundTex0 == texId) {
            skippedThisFrame.incrementAndGet();
            return true;
        }
        activeUnit = unit;
        boundTex0  = texId;
        recomputeKey();
        return false;
    }

    /** Reset per-frame counters. Panggil pada awal setiap frame. */
    public void beginFrame() {
        // Takes the frame count and zeroes it in one atomic swap before adding it to the session
        // total, so a skip counted meanwhile is neither lost nor counted twice.
        totalSkipped.addAndGet(skippedThisFrame.getAndSet(0));
    }

    /** Reset semua cached state ke nilai default. */
    public void invalidateAll() {
        // These match the field initialisers. The skip counters are left untouched.
        blendEnabled  = false;
        blendSrc      = 0;
        blendDst      = 0;
        depthTest     = false;
        depthMask     = true;
        depthFunc     = 513; // GL_LESS
        cullFace      = false;
        cullMode      = 1029;
        activeUnit    = 0;
        boundTex0     = 0;
        currentStateKey = -1L;
    }

    /** Statistik — state changes yang di-skip di frame saat ini. */
    public int getSkippedThisFrame() { return skippedThisFrame.get(); }

    /** Total state changes yang di-skip sepanjang sesi. */
    public long getTotalSkipped() { return totalSkipped.get(); }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void recomputeKey() {
        // Build cheap key dari semua state
        currentStateKey = encodeKey();
    }

    /**
     * Packs the cached state into one long: 1 bit per flag, 4 bits each for blendSrc, blendDst,
     * depthFunc and activeUnit, 2 bits for cullMode and 32 bits for the texture ID. Bits 54–63
     * stay zero, so a key is never negative and never equals the -1 "not set" marker. Only the low
     * bits of each int are kept. For example, depthFunc 513 keeps 513 & 0xF = 1, which gives
     * 0x800. cullMode 1029 keeps 1029 & 0x3 = 1, which sets bit 16.
     */
    private long encodeKey() {
        long k = 0L;
        k |= blendEnabled ? 1L      : 0L;        // bit 0
        k |= ((long)(blendSrc & 0xF))  << 1;     // bit 1–4
        k |= ((long)(blendDst & 0xF))  << 5;     // bit 5–8
        k |= depthTest    ? 0x200L  : 0L;        // bit 9
        k |= depthMask    ? 0x400L  : 0L;        // bit 10
        k |= ((long)(depthFunc & 0xF)) << 11;    // bit 11–14
        k |= cullFace     ? 0x8000L : 0L;        // bit 15
        k |= ((long)(cullMode  & 0x3)) << 16;    // bit 16–17
        k |= ((long)(activeUnit & 0xF)) << 18;   // bit 18–21
        // The 0xFFFFFFFFL mask widens the ID without sign extension, so a negative ID fills only
        // bits 22–53 and not the top of the key.
        k |= (boundTex0 & 0xFFFFFFFFL) << 22; // bit 22–53
        return k;
    }
}
