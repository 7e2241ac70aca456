package com.dorvevel.engine.render.texture;

import static org.lwjgl.opengl.GL11C.GL_LINEAR;
import static org.lwjgl.opengl.GL11C.GL_LINEAR_MIPMAP_LINEAR;
import static org.lwjgl.opengl.GL11C.GL_RGBA;
import static org.lwjgl.opengl.GL11C.GL_RGBA8;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11C.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11C.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11C.glBindTexture;
import static org.lwjgl.opengl.GL11C.glDeleteTextures;
import static org.lwjgl.opengl.GL11C.glGenTextures;
import static org.lwjgl.opengl.GL11C.glGetFloat;
import static org.lwjgl.opengl.GL11C.glGetInteger;
import static org.lwjgl.opengl.GL11C.glTexParameterf;
import static org.lwjgl.opengl.GL11C.glTexParameteri;
import static org.lwjgl.opengl.GL12C.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL12C.glTexImage3D;
import static org.lwjgl.opengl.GL12C.glTexSubImage3D;
import static org.lwjgl.opengl.GL13C.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13C.glActiveTexture;
import static org.lwjgl.opengl.GL30C.GL_MAX_ARRAY_TEXTURE_LAYERS;
import static org.lwjgl.opengl.GL30C.GL_TEXTURE_2D_ARRAY;
import static org.lwjgl.opengl.GL30C.glGenerateMipmap;
import static org.lwjgl.opengl.GL42C.glTexStorage3D;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h2>BlockTextureArray</h2>
 *
 * <p>Manages a {@code GL_TEXTURE_2D_ARRAY} containing block textures as
 * individually-indexed layers.  During world rendering the entire array is
 * bound in a single {@code glBindTexture} call; the shader selects the
 * correct layer per-vertex via a {@code vec3} UV where {@code UV.z = layerIndex}.
 *
 * <h3>Fallback</h3>
 * <p>If neither OpenGL 3.0 nor {@code GL_EXT_texture_array} is available the
 * class operates in passthrough mode: {@link #isSupported()} returns {@code false}
 * and callers fall back to the existing atlas path.
 *
 * <h3>Thread safety</h3>
 * <p>Init, {@code registerTile}, {@code generateMipmaps}, {@code bind} and
 * {@code unbind} must be called on a thread with the GL context current.
 */
public final class BlockTextureArray implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/texarray");

    // ── Singleton ─────────────────────────────────────────────────────────────

    private static volatile BlockTextureArray INSTANCE = null;

    /**
     * Returns the singleton instance, or {@code null} before
     * {@link #init(int, int, int)} has been called.
     */
    public static BlockTextureArray get() { return INSTANCE; }

    // ── Fields ────────────────────────────────────────────────────────────────

    /** OpenGL texture name ({@code glGenTextures} return value). */
    private int glId = 0;

    /** Width of each layer in texels. */
    private int tileWidth  = 16;
    /** Height of each layer in texels. */
    private int tileHeight = 16;

    /** Index of the next free layer; layer 0 is the reserved sentinel. */
    private int layerCount = 1;
    /** GL_MAX_ARRAY_TEXTURE_LAYERS reported by the driver. */
    private int maxLayers  = 256;
    /** Number of layers actually allocated in the texture. */
    private int allocatedLayers = 0;

    /** Whether the current OpenGL context supports GL 3.0 or EXT_texture_array. */
    private boolean supported = false;
    /** Set to true once {@link #init} has been attempted. */
    private boolean initialised = false;

    /** Map of {@code tileName → layerIndex}. */
    private final Map<String, Integer> layerMap = new HashMap<>(512);

    /** Running bind-count within the current frame — reset by {@link #beginFrame}. */
    private final AtomicInteger bindsThisFrame = new AtomicInteger(0);

    // ── Initialisation ────────────────────────────────────────────────────────

    /**
     * Allocates a {@code GL_TEXTURE_2D_ARRAY} with {@code tileWidth × tileHeight} px per
     * layer and {@code maxReserved + 1} layers (capped by the driver maximum).
     * Layer 0 is left empty as the reserved sentinel.
     *
     * <p><b>Must be called from the render thread</b> inside a GL context.
     *
     * @param tileWidth    width per tile
     * @param tileHeight   height per tile
     * @param maxReserved  number of tile layers to allocate in addition to the sentinel
     * @return             singleton instance (never null)
     */
    public static BlockTextureArray init(int tileWidth, int tileHeight, int maxReserved) {
        // The instance is published only after initInternal finishes, so get() never returns a
        // half-initialised array.
        BlockTextureArray arr = new BlockTextureArray();
        arr.initInternal(tileWidth, tileHeight, maxReserved);
        INSTANCE = arr;
        return arr;
    }

    private BlockTextureArray() {}

    private void initInternal(int tileW, int tileH, int maxReserved) {
        if (initialised) return;
        initialised = true;

        tileWidth  = tileW;
        tileHeight = tileH;

        GLCapabilities caps = GL.getCapabilities();

        // OpenGL 3.0 is the baseline for GL_TEXTURE_2D_ARRAY
        supported = caps.OpenGL30 || caps.GL_EXT_texture_array;

        // Returning here leaves glId at 0. That turns registerTile, generateMipmaps and bind into
        // no-ops and makes isSupported false.
        if (!supported) {
            LOG.warn("[DorvevelEngine/TexArray] GL_TEXTURE_2D_ARRAY not supported — falling back to atlas bind");
            return;
        }

        // Query driver max layers
        maxLayers = glGetInteger(GL_MAX_ARRAY_TEXTURE_LAYERS);
        // One extra layer beyond maxReserved holds the sentinel. For example, maxReserved 255 with
        // a driver limit of 2048 gives 256 layers and room for 255 tiles. A limit of 256 with
        // maxReserved 511 also gives 256.
        int actualLayers = Math.min(maxReserved + 1, maxLayers); // 0..maxReserved (0 = reserved)
        allocatedLayers = actualLayers;

        glId = glGenTextures();
        glBindTexture(GL_TEXTURE_2D_ARRAY, glId);

        // Use immutable storage with a full mip chain when GL 4.2 is available
        if (caps.OpenGL42) {
            // Immutable storage allocates every mip level up front, so generateMipmaps only has to
            // fill them. The size cannot be respecified later.
            glTexStorage3D(GL_TEXTURE_2D_ARRAY,
                           computeMipLevels(tileW, tileH),
                           GL_RGBA8,
                           tileW, tileH, actualLayers);
        } else {
            // Fallback for GL 3.0-4.1
            glTexImage3D(GL_TEXTURE_2D_ARRAY,
                         0, GL_RGBA8,
                         tileW, tileH, actualLayers,
                         0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
        }

        // The glTexImage3D path defines level 0 only. With this mipmapped min filter the texture
        // stays incomplete until generateMipmaps builds the other levels.
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_S,     GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_T,     GL_CLAMP_TO_EDGE);

        // Anisotropic filtering, capped at 16x
        try {
            // GL 4.6 core uses the same enum values as the EXT constants, so the EXT names serve
            // both cases.
            if (caps.GL_EXT_texture_filter_anisotropic ||
                    org.lwjgl.opengl.GL.getCapabilities().OpenGL46) {
                float maxAF = glGetFloat(org.lwjgl.opengl.EXTTextureFilterAnisotropic
                        .GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT);
                // A device that allows 8 gets 8; one that allows 32 still gets 16.
                float targetAF = Math.min(16.0f, maxAF);
                glTexParameterf(GL_TEXTURE_2D_ARRAY,
                        org.lwjgl.opengl.EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT,
                        targetAF);
                LOG.info("[DorvevelEngine/TexArray] Anisotropic Filtering: {}x (device cap={}x)", (int) targetAF, (int) maxAF);
            } else {
                LOG.info("[DorvevelEngine/TexArray] AF not available on this device");
            }
        } catch (Throwable afEx) {
            // Non-fatal — AF is a quality improvement, not required
            LOG.warn("[DorvevelEngine/TexArray] AF setup error: {}", afEx.getMessage());
        }

        // Unbinding here keeps later texture calls elsewhere from altering this array.
        glBindTexture(GL_TEXTURE_2D_ARRAY, 0);

        // Layer 0 = reserved/empty sentinel; real tiles start at 1
        layerCount = 1;

        LOG.info("[DorvevelEngine/TexArray] Initialised: {}x{} × {} layers (max={}), glId={}",
                tileW, tileH, actualLayers, maxLayers, glId);
    }

    /** Compute mip level count for an image of [w × h]. */
    private static int computeMipLevels(int w, int h) {
        // This gives floor(log2(max(w, h))) + 1 levels, down to 1×1. For example, 16×16 gives 5
        // (16, 8, 4, 2, 1) and 24×16 also gives 5 (24, 12, 6, 3, 1). Sizes of 1 or less give 1.
        int levels = 1;
        int size = Math.max(w, h);
        while (size > 1) { size >>= 1; levels++; }
        return levels;
    }

    // ── Tile registration ─────────────────────────────────────────────────────

    /**
     * Upload one tile's pixel data into the next available layer.
     * If the tile was already registered its existing layer is returned
     * and nothing is uploaded.
     *
     * <p><b>Must be called from the render thread.</b>
     *
     * @param id     the tile key
     * @param pixels RGBA8, exactly {@code tileW×tileH×4} bytes
     * @return       the layer index assigned to this tile, or 0 (sentinel)
     */
    public int registerTile(String id, ByteBuffer pixels) {
        // Unsupported, unallocated or closed arrays map every tile to the sentinel.
        if (!supported || glId == 0) return 0;

        Integer existing = layerMap.get(id);
        // A repeated id keeps its first layer, and the new pixels are ignored.
        if (existing != null) {
            return existing;
        }

        // Once the array is full, tiles are not added to layerMap. Each further call for them
        // warns again and returns 0.
        if (layerCount >= allocatedLayers) {
            LOG.warn("[DorvevelEngine/TexArray] Layer capacity ({}) reached — {} mapped to sentinel", allocatedLayers, id);
            return 0;
        }
        // Layers are handed out in order from 1 and are never reused.
        int layer = layerCount++;

        glBindTexture(GL_TEXTURE_2D_ARRAY, glId);
        // The upload reads from index 0 regardless of the caller's position. The buffer must hold
        // at least tileWidth × tileHeight × 4 bytes, e.g. 1024 for 16×16.
        pixels.rewind();
        glTexSubImage3D(GL_TEXTURE_2D_ARRAY,
                        0,           // mip level
                        0, 0,        // x, y offset
                        layer,       // layer index (z)
                        tileWidth, tileHeight, 1,
                        GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        glBindTexture(GL_TEXTURE_2D_ARRAY, 0);

        // The id is recorded only after its upload, so layerFor never returns a layer whose data
        // was not sent.
        layerMap.put(id, layer);
        return layer;
    }

    /**
     * Get the layer index for a tile key.
     * Returns 0 (sentinel/missing) if not registered.
     */
    public int layerFor(String id) {
        // 0 doubles as "unknown", so callers cannot tell an unregistered tile from one that
        // overflowed capacity.
        return layerMap.getOrDefault(id, 0);
    }

    // ── Mipmap generation ─────────────────────────────────────────────────────

    /**
     * Generate mipmaps for all layers. Must be called after all tiles are
     * registered on the render thread.
     */
    public void generateMipmaps() {
        // Run this after the last registerTile. Tiles uploaded later only update level 0 until it
        // is called again.
        if (!supported || glId == 0) return;
        glBindTexture(GL_TEXTURE_2D_ARRAY, glId);
        glGenerateMipmap(GL_TEXTURE_2D_ARRAY);
        glBindTexture(GL_TEXTURE_2D_ARRAY, 0);
    }

    // ── Frame API ─────────────────────────────────────────────────────────────

    /**
     * Bind the texture array to the given texture unit.
     * Intended for use at the start of the terrain render pass.
     *
     * @param unit 0-based texture unit index (added to {@code GL_TEXTURE0})
     */
    public void bind(int unit) {
        if (!supported || glId == 0) return;
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D_ARRAY, glId);
        // This counts only binds that actually happened; beginFrame resets it.
        bindsThisFrame.incrementAndGet();
    }

    /** Unbind (pass 0 as texture name). */
    public void unbind(int unit) {
        // This checks support only, not glId, so after close it still binds name 0 to the unit.
        if (!supported) return;
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GL_TEXTURE_2D_ARRAY, 0);
    }

    /** Call at the beginning of each frame to reset per-frame counters. */
    public void beginFrame() { bindsThisFrame.set(0); }

    // ── Info ──────────────────────────────────────────────────────────────────

    /** The raw OpenGL texture name for integration with other GL state management. */
    public int glId() { return glId; }

    /** True if {@code GL_TEXTURE_2D_ARRAY} was supported and the texture exists. */
    public boolean isSupported() { return supported && glId != 0; }

    /** Current number of occupied layers (including sentinel layer 0). */
    public int layerCount() { return layerCount; }

    /** Number of times this array was bound this frame. */
    public int bindsThisFrame() { return bindsThisFrame.get(); }

    /** Size of the layer name→index map (grows with each registered tile). */
    public int registeredTiles() { return layerMap.size(); }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    /**
     * Delete the GPU texture and clear the layer map.
     */
    @Override
    public void close() {
        // Zeroing glId makes a second close a no-op and disables the other GL methods.
        if (glId != 0) {
            glDeleteTextures(glId);
            LOG.debug("[DorvevelEngine/TexArray] id={} deleted ({} tiles)", glId, layerMap.size());
            glId = 0;
        }
        layerMap.clear();
        // The singleton is cleared only if it still points here, so closing a replaced instance
        // leaves the newer one reachable.
        if (INSTANCE == this) INSTANCE = null;
    }
}
