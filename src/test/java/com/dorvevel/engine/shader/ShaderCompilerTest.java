package com.dorvevel.engine.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * On x86_64 shaderc is not loaded, so compile hands back the 20-byte safety SPIR-V header (magic
 * 0x07230203, version 1.0) and caches it: the same source again is a cache hit.
 */
class ShaderCompilerTest {

    @Test
    void withoutShadercCompileReturnsTheCachedSafetyShader() {
        ShaderCompiler.init();
        int fallbacks = ShaderCompiler.getSafetyFallbacks(), hits = ShaderCompiler.getCacheHits();
        String src = "#version 450\nlayout(location = 0) out vec4 c;\nvoid main() { c = vec4(1.0); }\n";
        byte[] spirv = ShaderCompiler.compile(src, ShaderCompiler.STAGE_FRAGMENT, "test.frag");
        assertFalse(ShaderCompiler.isCompilerAvailable());
        assertEquals(20, spirv.length);
        ByteBuffer words = ByteBuffer.wrap(spirv).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x07230203, words.getInt(0));
        assertEquals(0x00010000, words.getInt(4));
        assertSame(spirv, ShaderCompiler.compile(src, ShaderCompiler.STAGE_FRAGMENT, "again.frag"));
        assertEquals(fallbacks + 1, ShaderCompiler.getSafetyFallbacks());
        assertEquals(hits + 1, ShaderCompiler.getCacheHits());
    }
}
