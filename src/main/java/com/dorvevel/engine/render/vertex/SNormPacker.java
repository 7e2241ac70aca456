package com.dorvevel.engine.render.vertex;

/**
 * <h2>SNorm normal packing</h2>
 *
 * <p>This module provides compact normal packing/unpacking using SNORM (signed
 * normalized integer) representation, which reduces per-vertex normal data
 * from 12 bytes (3 × float) to 3 bytes (3 × byte).
 *
 * <h3>Why SNorm?</h3>
 * <p>Minecraft block normals are mostly one of 6 axis-aligned directions:
 * (±1,0,0), (0,±1,0), (0,0,±1). IEEE 754 float32 (12 bytes) is massive
 * overkill. SNorm int8 (3 bytes) covers the full [-1.0, 1.0] range with
 * ~7.87e-3 precision.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * // Pack normal (nx, ny, nz each in [-1.0, 1.0]):
 * int packed = SNormPacker.packNormal(nx, ny, nz);
 *
 * // Unpack to float vec3:
 * float nx = SNormPacker.unpackX(packed);
 * float ny = SNormPacker.unpackY(packed);
 * float nz = SNormPacker.unpackZ(packed);
 *
 * // Direct SNorm int:
 * int sx = SNormPacker.packNormal(127, 0, 0); // (x,y,z) → packed int
 * }</pre>
 */
public abstract class SNormPacker {

    private SNormPacker() {}

    /** Maximum SNorm value for int8 signed integers (-128..127). */
    private static final float NORM_SCALE     = 127.0f;
    /**
     * A precomputed reciprocal lets unpacking multiply instead of divide; 127 unpacks to exactly
     * 1.0.
     */
    private static final float NORM_SCALE_INV = 1.0f / NORM_SCALE;

    // ── Packing ───────────────────────────────────────────────────────────────

    /**
     * Pack a float normal vector [x, y, z] (each in [-1, 1]) into a single
     * 32-bit integer where each component occupies one byte as signed int8.
     *
     * <p>Layout: [ x: byte0 | y: byte1 | z: byte2 | (unused): byte3 ]
     *
     * @param x normal X component
     * @param y normal Y component
     * @param z normal Z component
     * @return packed int, 3 bytes of meaningful data in the 3 LSBs
     */
    public static int packNormal(float x, float y, float z) {
        // The cast truncates toward zero, so 0.5 × 127 = 63.5 packs as 63 and unpacks to about
        // 0.496. Components must stay within [-1, 1] because the narrowing cast does not clamp.
        // Byte 3 is always 0.
        return (((byte)(x * NORM_SCALE)) & 0xFF)
             | (((byte)(y * NORM_SCALE)) & 0xFF) << 8
             | (((byte)(z * NORM_SCALE)) & 0xFF) << 16;
    }

    /**
     * Pack pre-computed int SNorm values directly.
     *
     * @param x [-128..127]
     * @param y [-128..127]
     * @param z [-128..127]
     */
    public static int packNormal(int x, int y, int z) {
        // Only the low 8 bits of each argument are kept, so 255 packs the same as -1.
        return (x & 0xFF)
             | (y & 0xFF) << 8
             | (z & 0xFF) << 16;
    }

    // ── Unpacking ─────────────────────────────────────────────────────────────

    /** Unpack X component to float [-1, 1]. */
    public static float unpackX(int packed) {
        // The byte cast sign-extends, so 0x81 unpacks to -127/127 = -1.0. 0x80 gives -128/127,
        // slightly below -1.
        return (byte) (packed & 0xFF) * NORM_SCALE_INV;
    }

    /** Unpack Y component to float [-1, 1]. */
    public static float unpackY(int packed) {
        // Masking after the shift drops the sign bits that come down from higher bytes.
        return (byte) ((packed >> 8) & 0xFF) * NORM_SCALE_INV;
    }

    /** Unpack Z component to float [-1, 1]. */
    public static float unpackZ(int packed) {
        return (byte) ((packed >> 16) & 0xFF) * NORM_SCALE_INV;
    }
}
