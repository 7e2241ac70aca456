package com.dorvevel.engine.render;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.render.texture.BlockTextureArray;

/**
 * Vertex Format Packer / Unpacker.
 *
 * Helpers for a compact vertex layout:
 *   UV       — 16-bit normalized per component
 *   lightmap — block + sky light packed into one byte
 *   normal   — three signed bytes
 *   layer    — texture array layer float at byte offset 28
 *
 * Stride: 44 bytes vanilla → 32 bytes packed (12 bytes saved per vertex).
 * Only active when vertexPacking is enabled in the config.
 */
public final class VertexPacker {

    private VertexPacker() {}

    /**
     * Pack a float texture coordinate into a 16-bit normalized value.
     *
     * @param uv 0.0-1.0 float texture coordinate
     * @return value in 0-65535 (negative inputs clamp to 0)
     */
    public static int packUv(float uv) {
        // Normalize to 0-65535 for use with GL_UNSIGNED_SHORT attribute
        int packed = (int)(uv * 65535f + 0.5f);
        // packed >> 31 is -1 for negatives and 0 otherwise, so the mask zeroes negatives without a
        // branch: -0.2 becomes 0.
        packed = packed & (~(packed >> 31)); // clamp negative to 0
        // Values above 1.0 saturate: 1.2 gives 65535.
        packed = Math.min(packed, 65535);
        return packed;
    }

    /** Unpack 16-bit normalized UV back to 0.0-1.0 float. */
    public static float unpackUv(int packed) {
        // Only the low 16 bits are read; 32768 unpacks to about 0.50001.
        return (packed & 0xFFFF) / 65535f;
    }

    /**
     * Pack UV2 (block + sky light) into a single byte.
     * Inputs are shifted down by 4; block light = bits 0-3, sky light = bits 4-7.
     */
    public static int packLightmap(int blockLight, int skyLight) {
        // The light level is taken from bits 4–7, so 240 becomes 15 and anything below 16 becomes
        // 0. Inputs above 255 wrap: 256 becomes 0.
        int bl = (blockLight >> 4) & 0xF;
        int sl = (skyLight   >> 4) & 0xF;
        return bl | (sl << 4);
    }

    /** Unpack lightmap byte back to (blockLight * 16, skyLight * 16). */
    public static int[] unpackLightmap(int packed) {
        // The round trip loses the low four bits: 247 packs to 15 and unpacks to 240.
        int bl = (packed & 0xF) << 4;
        int sl = ((packed >> 4) & 0xF) << 4;
        return new int[]{ bl, sl };
    }

    /**
     * Pack a normal (-1.0 to 1.0 per component) into three signed bytes.
     *
     * @param nx normal X component
     * @param ny normal Y component
     * @param nz normal Z component
     * @return packed signed normal in bytes [0..2]; byte [3] is zero
     */
    public static int packNormal(float nx, float ny, float nz) {
        // Truncates toward zero: 1.0 gives 127, 0.5 gives 63, and -1.0 gives -127, stored as 0x81.
        int x = ((int)(nx * 127f)) & 0xFF;
        int y = ((int)(ny * 127f)) & 0xFF;
        int z = ((int)(nz * 127f)) & 0xFF;
        // The top byte is always zero, and readers must sign-extend each byte.
        return x | (y << 8) | (z << 16);
    }

    /**
     * Derive the texture array layer for a sprite identifier string.
     * Returns 0.0f when BlockTextureArray is inactive (safe no-op).
     */
    public static float layerForSprite(String spriteId) {
        BlockTextureArray arr = BlockTextureArray.get();
        // A missing or unsupported texture array yields layer 0.
        if (arr == null || !arr.isSupported()) return 0f;
        return arr.layerFor(spriteId);
    }

    /**
     * Write the texture array layer float, little-endian, at byte offset 28 of the vertex
     * starting at vertexStart.
     */
    public static void packTextureLayer(byte[] buf, int vertexStart, float layer) {
        // Written little-endian regardless of platform order. buf must hold at least vertexStart +
        // 32 bytes, or an ArrayIndexOutOfBoundsException is thrown.
        int bits = Float.floatToRawIntBits(layer);
        int off = vertexStart + TEXTURE_LAYER_OFFSET;
        buf[off]   = (byte) bits;
        buf[off+1] = (byte)(bits >> 8);
        buf[off+2] = (byte)(bits >> 16);
        buf[off+3] = (byte)(bits >> 24);
    }

    // ── Bandwidth savings accessor ────────────────────────────────────────────

    public static final int PACKED_STRIDE = 32;
    public static final int VANILLA_STRIDE = 44;
    public static final int STRIDE_SAVING  = VANILLA_STRIDE - PACKED_STRIDE; // 12 bytes/vertex

    /** Texture array layer is stored as a float at byte offset 28. */
    public static final int TEXTURE_LAYER_OFFSET = 28;

    public static int getStride() {
        // Read from config on every call, so toggling vertexPacking changes the stride
        // immediately.
        return DorvevelEngineConfig.get().vertexPacking ? PACKED_STRIDE : VANILLA_STRIDE;
    }

    public static boolean isActive() {
        return DorvevelEngineConfig.get().vertexPacking;
    }

    /** Estimated bytes saved for N entities with the given vertex count each. */
    public static long estimateBandwidthSaved(int entityCount, int vertsPerEntity) {
        if (!isActive()) return 0;
        // The first cast makes the whole product long: 100,000 × 2,000 × 12 = 2,400,000,000, which
        // is above Integer.MAX_VALUE.
        return (long) entityCount * vertsPerEntity * STRIDE_SAVING;
    }
}
