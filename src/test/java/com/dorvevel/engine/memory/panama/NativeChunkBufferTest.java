package com.dorvevel.engine.memory.panama;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.lang.foreign.ValueLayout;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL15C;

import com.dorvevel.engine.GlChild;
import com.dorvevel.engine.mdi.PersistentCoherentBuffer;

/**
 * The Panama chunk buffer upload on a real GL context: two vertices written into a
 * NativeChunkBuffer are uploaded by PersistentCoherentBuffer at byte 64 and read back from GL,
 * through the persistent coherent mapping (GL 4.4) and through glBufferSubData (Mesa told to hide
 * GL 4.4 and GL_ARB_buffer_storage), and from the heap segment used when the JVM refuses the 2 MB
 * off-heap allocation (native allocations capped at 1 MB).
 */
class NativeChunkBufferTest {

    @Test
    void verticesReachTheGlBufferThroughTheCoherentMapping() throws Exception {
        assertEquals("mode=PERSISTENT_COHERENT native=true written=64 match=true",
                GlChild.run(NativeChunkBufferTest.class, Map.of()));
    }

    @Test
    void verticesReachTheGlBufferThroughBufferSubData() throws Exception {
        assertEquals("mode=BUFFER_SUB_DATA native=true written=64 match=true", GlChild.run(NativeChunkBufferTest.class,
                Map.of("MESA_GL_VERSION_OVERRIDE", "4.3", "MESA_EXTENSION_OVERRIDE", "-GL_ARB_buffer_storage")));
    }

    @Test
    void verticesFromTheHeapFallbackReachTheGlBuffer() throws Exception {
        assertEquals("mode=PERSISTENT_COHERENT native=false written=64 match=true", GlChild.run(NativeChunkBufferTest.class,
                Map.of("JDK_JAVA_OPTIONS", "-XX:+UnlockDiagnosticVMOptions -XX:NativeMemoryTracking=summary -XX:MallocLimit=mtOther:1m:oom")));
    }

    public static void main(String[] args) {
        GlChild.context();
        NativeChunkBuffer vertices = NativeChunkBuffer.allocate(1 << 16);
        vertices.putVertex(1f, 2f, 3f, 0f, 1f, 0f, 255, 128, 0, 255, 100, 200, 0x00F000F0, 5f);
        vertices.putVertex(-4f, 0.5f, 8f, 1f, 0f, -1f, 10, 20, 30, 40, -1, 7, 42, 0f);
        PersistentCoherentBuffer buf = new PersistentCoherentBuffer(256, GL15C.GL_ARRAY_BUFFER);
        buf.init();
        buf.uploadNativeBuffer(vertices, 64);
        ByteBuffer read = ByteBuffer.allocateDirect(64);
        buf.bind();
        GL15C.glGetBufferSubData(GL15C.GL_ARRAY_BUFFER, 64L, read);
        byte[] back = new byte[64];
        read.get(back);
        byte[] written = vertices.segment().asSlice(0, 64).toArray(ValueLayout.JAVA_BYTE);
        System.out.println("mode=" + buf.mode() + " native=" + vertices.isNative() + " written=" + vertices.writtenBytes()
                + " match=" + Arrays.equals(back, written));
        buf.close();
        vertices.close();
    }
}
