/*
 * Checks the packing helpers one value at a time: UV, lightmap and normal packing in VertexPacker,
 * axis normals through SNormPacker, and the element order and byte size of the compact terrain
 * format.
 */
package com.dorvevel.engine.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorvevel.engine.render.vertex.CompactVertexFormat;
import com.dorvevel.engine.render.vertex.SNormPacker;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The vertex helpers nothing calls yet: their public calls. */
class VertexHelpersTest {

    @Test
    void vertexPackerPacksUvLightAndNormal() {
        // A UV above 1 clamps to the top of the 16-bit range, 65535.
        assertEquals(65535, VertexPacker.packUv(1.2f));
        assertEquals(0.5f, VertexPacker.unpackUv(VertexPacker.packUv(0.5f)), 1e-4f);
        // Light values come back rounded down to multiples of 16: 247 becomes 240 and 170 becomes
        // 160.
        assertArrayEquals(new int[]{240, 160}, VertexPacker.unpackLightmap(VertexPacker.packLightmap(247, 170)));
        // From low byte to high, the expected bytes are x 0x7F, y 0 and z 0x81, which is -127 as a
        // signed byte.
        assertEquals(0x81007F, VertexPacker.packNormal(1f, 0f, -1f));
        byte[] vertex = new byte[32];
        VertexPacker.packTextureLayer(vertex, 0, 2f);
        assertEquals(0x40, vertex[31]);
    }

    @Test
    void sNormPackerRoundTripsAxisNormals() {
        int packed = SNormPacker.packNormal(0f, -1f, 1f);
        assertEquals(List.of(0f, -1f, 1f), List.of(SNormPacker.unpackX(packed), SNormPacker.unpackY(packed), SNormPacker.unpackZ(packed)));
    }

    @Test
    void compactTerrainFormatIs16Bytes() {
        assertEquals(List.of("Position", "UV0", "Color"), List.copyOf(CompactVertexFormat.COMPACT_TERRAIN.elements.keySet()));
        assertEquals(16, CompactVertexFormat.COMPACT_TERRAIN.vertexSize);
    }
}
