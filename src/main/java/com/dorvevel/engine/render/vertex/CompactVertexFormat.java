package com.dorvevel.engine.render.vertex;

import net.minecraft.class_293;
import net.minecraft.class_296;

/**
 * <h2>CompactVertexFormat</h2>
 *
 * <p>Compact chunk vertex format using 16 bytes per vertex:
 * <ul>
 *   <li>Position as 4 × {@code SHORT} (8 bytes)</li>
 *   <li>UV as 2 × {@code UNSIGNED_SHORT} (4 bytes)</li>
 *   <li>Color/AO as 4 × {@code UNSIGNED_BYTE} (4 bytes)</li>
 *   <li>No normal element</li>
 * </ul>
 *
 * <p>Activation requires a matching GLSL shader variant that unpacks
 * the compact position and UV in the vertex shader.
 */
public final class CompactVertexFormat {

    /**
     * The element constants are built during static initialisation in textual order.
     * COMPACT_TERRAIN reads them, so it must stay declared below them or it would see null
     * elements.
     */
    private CompactVertexFormat() {}

    // ── Element definitions ───────────────────────────────────────────────────

    /**
     * Compact position element: 4 × SHORT = 8 bytes.
     */
    public static final class_296 POSITION_S16 = new class_296(
            10, 0,
            class_296.class_297.field_1625, class_296.class_298.field_1633, 4);

    /**
     * Compact texture UV: 2 × USHORT = 4 bytes.
     * <br>U and V in [0..65535] → divided by 65535 in shader.
     */
    public static final class_296 UV_U16 = new class_296(
            11, 0,
            class_296.class_297.field_1622, class_296.class_298.field_1636, 2);

    /**
     * Compact color/AO: 4 × UBYTE = 4 bytes.
     */
    public static final class_296 COLOR_U8 = new class_296(
            12, 0,
            class_296.class_297.field_1624, class_296.class_298.field_1632, 4);

    // ── Pre-built compact terrain format ─────────────────────────────────────

    /**
     * Compact terrain format — 16 bytes per vertex.
     * <br>Layout: {@code POSITION_S16 + UV_U16 + COLOR_U8}.
     * <br>Normal is not stored.
     */
    public static final class_293 COMPACT_TERRAIN = class_293.method_60833()
            .method_60842("Position", POSITION_S16)
            .method_60842("UV0",      UV_U16)
            .method_60842("Color",    COLOR_U8)
            .method_60840();
}
