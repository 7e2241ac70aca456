package com.dorvevel.engine.render.light.smooth;

/**
 * <h2>FaceData flags — shared flag constants.</h2>
 *
 * <p>Bit layout:
 * <pre>
 *   bit 0  {@link #HAS_LIGHT_DATA}          raw light data present
 *   bit 1  {@link #HAS_UNPACKED_LIGHT_DATA}  unpacked light data present
 * </pre>
 *
 * <p>All members are package-private; they are implementation details of the
 * smooth-lighting system, not part of the public API.
 */
abstract class FaceDataFlags {

    /**
     * The flags are single bits so several can be OR-ed into one int and tested with a mask. A new
     * flag needs the next unused power of two.
     */
    private FaceDataFlags() {}

    /** Bit 0 — raw light data is populated. */
    static final int HAS_LIGHT_DATA          = 0x01;

    /** Bit 1 — unpacked light data is populated. */
    static final int HAS_UNPACKED_LIGHT_DATA = 0x02;
}
