/*
 * Each drawing test runs main in a separate JVM through GlChild.run, passing a mode argument and
 * optional environment, and compares the one line main prints. main builds a shader that outputs
 * solid red, a vertex buffer and an index buffer whose first entries are decoys, then issues one
 * draw through either MultiDrawRenderer's begin, queue and end frame calls or a GpuCommandBuffer's
 * init, begin, add and flush. Only a draw that applies both the index offset and the base vertex
 * covers the sampled pixel, so a red result proves both were honoured. The environment overrides
 * remove GL 4.3 and the extension so that the buffer reports MDI unsupported and uses its fallback
 * counter.
 */
package com.dorvevel.engine.mdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

import com.dorvevel.engine.GlChild;
import com.dorvevel.engine.StandInRun;
import com.dorvevel.engine.config.DorvevelEngineConfig;

/**
 * With mdiEnabled a world frame opens the MDI frame. One indexed draw (firstIndex 6, baseVertex 4: only vertices 4-7 cover the window) on a real GL context, each
 * run in its own JVM: through MultiDrawRenderer's frame (32-bit indices), and through GpuCommandBuffer (16-bit
 * indices) by multi-draw-indirect and by its per-draw fallback (Mesa told to hide GL 4.3 and
 * GL_ARB_multi_draw_indirect).
 */
class MdiDrawTest {

    @Test
    void worldFrameOpensTheMdiFrameInTheStandInClient() throws Exception {
        // The config JSON turns mdiEnabled on before the world loads; the log line shows both
        // capabilities were detected.
        String log = StandInRun.run("mdi-frame", "{\"mdiEnabled\":true}", "join\nrun 2\nquit\n");
        assertTrue(log.contains("MDI ready. GL_ARB_multi_draw_indirect=true GL43=true"), log);
    }

    @Test
    void multiDrawRendererFrameDrawsTheQueuedSection() throws Exception {
        assertEquals("mdi=true batched=1 fallback=0 pixel=ff0000", drawInChild("frame", Map.of()));
    }

    @Test
    void multiDrawIndirectDrawsTheCommand() throws Exception {
        assertEquals("mdi=true batched=1 fallback=0 pixel=ff0000", drawInChild("buffer", Map.of()));
    }

    @Test
    void fallbackDrawHonoursBaseVertexAndIndexSize() throws Exception {
        // With GL 4.3 and the extension hidden, the same draw must come out red through the
        // per-draw path, with the batched count at 0.
        assertEquals("mdi=false batched=0 fallback=1 pixel=ff0000", drawInChild("buffer", Map.of(
                "MESA_GL_VERSION_OVERRIDE", "4.2", "MESA_EXTENSION_OVERRIDE", "-GL_ARB_multi_draw_indirect")));
    }

    private static String drawInChild(String path, Map<String, String> env) throws Exception {
        return GlChild.run(MdiDrawTest.class, env, path);
    }

    public static void main(String[] args) {
        GlChild.context();

        int program = GL20C.glCreateProgram();
        shader(program, GL20C.GL_VERTEX_SHADER, "#version 150\nin vec2 pos; void main() { gl_Position = vec4(pos, 0.0, 1.0); }");
        shader(program, GL20C.GL_FRAGMENT_SHADER, "#version 150\nout vec4 c; void main() { c = vec4(1.0, 0.0, 0.0, 1.0); }");
        // The attribute must be bound before linking to take effect, and index 0 matches the
        // attribute pointer set up below.
        GL20C.glBindAttribLocation(program, 0, "pos");
        GL20C.glLinkProgram(program);
        GL20C.glUseProgram(program);
        GL30C.glBindVertexArray(GL30C.glGenVertexArrays());
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, GL15C.glGenBuffers());
        // Vertices 0-3 all sit at the origin, so a draw that ignores base vertex degenerates to
        // nothing; vertices 4-7 are the clip-space corners (-1,-1), (1,-1), (1,1), (-1,1).
        GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, new float[] {0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 1, -1, 1, 1, -1, 1}, GL15C.GL_STATIC_DRAW);
        GL20C.glEnableVertexAttribArray(0);
        GL20C.glVertexAttribPointer(0, 2, GL11C.GL_FLOAT, false, 0, 0L);
        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, GL15C.glGenBuffers());
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT);
        // Set in this child JVM's own config, since the parent test process holds a separate one.
        DorvevelEngineConfig.get().mdiEnabled = true;
        int[] rgba = new int[1];
        if (args[0].equals("frame")) {
            // Indices 0-5 are zeros and indices 6-11 are 0,1,2 and 0,2,3, two triangles that with
            // base vertex 4 reach vertices 4-7.
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, new int[] {0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 3}, GL15C.GL_STATIC_DRAW);
            MultiDrawRenderer.beginFrame();
            MultiDrawRenderer.queueSolidSection(6, 6, 4, 0);
            MultiDrawRenderer.endFrame();
            GL11C.glReadPixels(32, 32, 1, 1, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, rgba);
            // On a little-endian host the bytes read as R,G,B,A land in the int as ABGR; reversing
            // the bytes and shifting right by 8 leaves RGB, so red bytes ff,00,00,ff print as
            // ff0000.
            System.out.printf("mdi=%s batched=%d fallback=%d pixel=%06x%n", MdiRenderer.isMdiActive(),
                    MdiRenderer.getLastBatchedCalls(), MdiRenderer.getLastFallbackCalls(), Integer.reverseBytes(rgba[0]) >>> 8);
        } else {
            // The same indices as shorts, matching the GL_UNSIGNED_SHORT given to flush; with
            // 2-byte indices the first index of 6 is a 12-byte offset.
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, new short[] {0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 3}, GL15C.GL_STATIC_DRAW);
            GpuCommandBuffer buf = new GpuCommandBuffer(16);
            buf.init();
            buf.begin();
            buf.add(6, 1, 6, 4, 0);
            buf.flush(GL11C.GL_TRIANGLES, GL11C.GL_UNSIGNED_SHORT);
            GL11C.glReadPixels(32, 32, 1, 1, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, rgba);
            // The buffer is closed only after the pixel read, so the draw has finished with it.
            buf.close();
            System.out.printf("mdi=%s batched=%d fallback=%d pixel=%06x%n", buf.isMdiSupported(),
                    buf.getBatchedCalls(), buf.getFallbackCalls(), Integer.reverseBytes(rgba[0]) >>> 8);
        }
    }

    private static void shader(int program, int type, String src) {
        int s = GL20C.glCreateShader(type);
        GL20C.glShaderSource(s, src);
        GL20C.glCompileShader(s);
        GL20C.glAttachShader(program, s);
    }
}
