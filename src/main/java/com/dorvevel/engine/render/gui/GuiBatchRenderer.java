/*
 * Collects textured, tinted quads on the CPU, grouped by texture key, and draws them with a small
 * GL program of its own. enqueueBlit transforms each corner by the caller's matrix at once and
 * appends it to its texture's batch; flush builds the program, VAO and VBO on first use, uploads
 * each batch in turn into the one VBO, draws it quad by quad, then restores the previous program.
 * discard drops pending quads without GL calls, and destroy frees the GL objects, which the next
 * flush recreates.
 */
package com.dorvevel.engine.render.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/**
 * GUI renderer — batches screen-space blit calls (no MVP/view/projection matrices)
 * into a single VAO, then flushes them grouped per texture, one triangle-fan draw per quad.
 * <p>
 * Vertex format: position (vec3, already NDC), color (4x float), texCoord (vec2).
 * All positions are expected in NDC (-1..+1 range) — the mat4 passed in is multiplied
 * directly into the vertex XYZ. Use an orthographic matrix at call site to convert
 * GUI coordinates to NDC before enqueuing.
 */
public final class GuiBatchRenderer {

    /**
     * The single instance whose batches all callers share, so a quad enqueued anywhere is drawn by
     * the next flush.
     */
    public static final GuiBatchRenderer INSTANCE = new GuiBatchRenderer();

    // ── Shader sources ────────────────────────────────────

    private static final String VERT_SRC =
            "#version 150 core\n" +
                    "in vec3 aPos;\n" +
                    "in vec4 aColor;\n" +
                    "in vec2 aUV;\n" +
                    "out vec4 vColor;\n" +
                    "out vec2 vUV;\n" +
                    "void main() {\n" +
                    "    gl_Position = vec4(aPos, 1.0);\n" +
                    "    vColor = aColor;\n" +
                    "    vUV    = aUV;\n" +
                    "}\n";

    private static final String FRAG_SRC =
            "#version 150 core\n" +
                    "uniform sampler2D uTex;\n" +
                    "in  vec4 vColor;\n" +
                    "in  vec2 vUV;\n" +
                    "out vec4 fragColor;\n" +
                    "void main() {\n" +
                    "    fragColor = texture(uTex, vUV) * vColor;\n" +
                    "}\n";

    // ── GL resources ──────────────────────────────────────

    private int program = 0;
    private int vao = 0;
    private int vbo = 0;
    private int uTex = -1;

    // ── CPU vertex batch ──────────────────────────────────
    // Vertex layout: xyz(3) + rgba(4) + uv(2) = 9 floats, stride 36 bytes
    private static final int FLOATS_PER_VERT = 9;
    private static final int BYTES_PER_VERT = FLOATS_PER_VERT * Float.BYTES;
    private static final int VERTS_PER_QUAD = 4;
    private static final int INITIAL_CAPACITY = 1024;

    // ── State ─────────────────────────────────────────────

    private final List<Batch> activeBatches = new ArrayList<>();

    /** Lazily create the shader program, VAO and VBO. */
    private void ensureInit() {
        if (program != 0) return;

        int vert = compileShader(GL30C.GL_VERTEX_SHADER, VERT_SRC);
        int frag = compileShader(GL30C.GL_FRAGMENT_SHADER, FRAG_SRC);

        program = GL30C.glCreateProgram();
        GL30C.glAttachShader(program, vert);
        GL30C.glAttachShader(program, frag);
        // Locations are bound before linking, which is when they take effect, and must match the
        // attribute indices configured below.
        GL30C.glBindAttribLocation(program, 0, "aPos");
        GL30C.glBindAttribLocation(program, 1, "aColor");
        GL30C.glBindAttribLocation(program, 2, "aUV");
        GL30C.glLinkProgram(program);
        GL30C.glDeleteShader(vert);
        GL30C.glDeleteShader(frag);

        uTex = GL30C.glGetUniformLocation(program, "uTex");

        // VAO + VBO
        vao = GL30C.glGenVertexArrays();
        vbo = GL30C.glGenBuffers();

        // The VBO must be bound while the pointers are set, so the VAO records it as the source of
        // attributes 0 to 2.
        GL30C.glBindVertexArray(vao);
        GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, vbo);

        GL30C.glEnableVertexAttribArray(0);
        GL30C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, BYTES_PER_VERT, 0L);

        GL30C.glEnableVertexAttribArray(1);
        // Color starts after the three position floats (byte 12), and UV after seven floats (byte
        // 28), within the 36-byte stride.
        GL30C.glVertexAttribPointer(1, 4, GL11C.GL_FLOAT, false, BYTES_PER_VERT, 3L * Float.BYTES);

        GL30C.glEnableVertexAttribArray(2);
        GL30C.glVertexAttribPointer(2, 2, GL11C.GL_FLOAT, false, BYTES_PER_VERT, 7L * Float.BYTES);

        GL30C.glBindVertexArray(0);
        GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, 0);
    }

    // ── Lifecycle ─────────────────────────────────────────

    private GuiBatchRenderer() {
        // lazy init
    }

    /**
     * Enqueue a textured quad in NDC space (already pre-multiplied by ortho proj+view at call
     * site): screen rect, UV rect, color.
     *
     * @param texture the texture atlas identifier
     * @param matrix  the pre-multiplied projection*view matrix (converts px→NDC)
     */
    public void enqueueBlit(class_2960 texture, Matrix4f matrix, float x, float y, float w, float h, float u0, float v0, float u1, float v1, int r, int g, int b, int a, float z) {
        // Quads whose texture was seen earlier in the frame join that earlier batch, so with
        // textures A, B, A both A quads are drawn before the B quad.
        ensureBatch(texture);
        currentBatch.add(matrix, x, y, w, h, u0, v0, u1, v1, r, g, b, a, z);
    }

    /** Flush all enqueued quads — one buffer upload per unique texture. */
    public void flush() {
        if (activeBatches.isEmpty()) return;
        ensureInit();

        // The caller's program is saved and restored at the end, but blending is left disabled
        // afterwards whatever its prior state.
        int prevProgram = GL30C.glGetInteger(GL30C.GL_CURRENT_PROGRAM);
        GL11C.glEnable(GL11C.GL_BLEND);
        GL11C.glBlendFunc(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA);
        GL30C.glUseProgram(program);
        GL30C.glUniform1i(uTex, 0);
        GL30C.glBindVertexArray(vao);
        GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, vbo);

        for (var batch : activeBatches) {
            // The texture key goes through RenderSystem to obtain the GL texture name, which is
            // then bound directly.
            RenderSystem.setShaderTexture(0, batch.texture);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, RenderSystem.getShaderTexture(0));
            // An off-heap buffer holds exactly the used floats, is copied into the VBO and freed
            // before drawing; glBufferData reallocates the VBO store for each batch.
            FloatBuffer fb = MemoryUtil.memAllocFloat(batch.size * FLOATS_PER_VERT);
            fb.put(batch.geo, 0, batch.size * FLOATS_PER_VERT);
            fb.flip();
            GL30C.glBufferData(GL30C.GL_ARRAY_BUFFER, fb, GL30C.GL_STREAM_DRAW);
            MemoryUtil.memFree(fb);

            int quads = batch.size / VERTS_PER_QUAD;
            for (int q = 0; q < quads; q++) {
                // One fan call per quad draws its corners 0,1,2 and 0,2,3; e.g. the third quad
                // uses vertices 8 to 11.
                GL30C.glDrawArrays(GL11C.GL_TRIANGLE_FAN, q * VERTS_PER_QUAD, VERTS_PER_QUAD);
            }
            batch.size = 0;
        }

        GL30C.glBindVertexArray(0);
        GL30C.glBindBuffer(GL30C.GL_ARRAY_BUFFER, 0);
        GL30C.glUseProgram(prevProgram);
        GL11C.glDisable(GL11C.GL_BLEND);

        activeBatches.clear();
        currentBatch = null;
    }

    /** Discard all enqueued quads without drawing. */
    public void discard() {
        // Nothing is drawn and no GL call is made, so this works without a GL context.
        for (var b : activeBatches) b.size = 0;
        activeBatches.clear();
        currentBatch = null;
    }

    /**
     * Pending batches are untouched; a later flush with queued quads runs ensureInit and recreates
     * all three objects.
     */
    public void destroy() {
        if (vbo != 0) {
            GL30C.glDeleteBuffers(vbo);
            vbo = 0;
        }
        if (vao != 0) {
            GL30C.glDeleteVertexArrays(vao);
            vao = 0;
        }
        if (program != 0) {
            GL30C.glDeleteProgram(program);
            program = 0;
        }
    }

    // ── Batch management ──────────────────────────────────

    private Batch currentBatch = null;

    private void ensureBatch(class_2960 texture) {
        // Fast path for consecutive quads with the same texture; otherwise a linear search over
        // this frame's batches, compared with equals.
        if (currentBatch != null && currentBatch.texture.equals(texture)) return;
        // Find existing or create new
        for (var b : activeBatches) {
            if (b.texture.equals(texture)) {
                currentBatch = b;
                return;
            }
        }
        currentBatch = new Batch(texture);
        activeBatches.add(currentBatch);
    }

    // ── Helpers ───────────────────────────────────────────

    private static int compileShader(int type, String src) {
        int id = GL30C.glCreateShader(type);
        GL30C.glShaderSource(id, src);
        GL30C.glCompileShader(id);
        if (GL30C.glGetShaderi(id, GL30C.GL_COMPILE_STATUS) == 0)
            throw new RuntimeException("[GuiBatchRenderer] Shader compile error:\n" + GL30C.glGetShaderInfoLog(id));
        return id;
    }

    // ── Inner data object ─────────────────────────────────

    private static final class Batch {
        final class_2960 texture;
        /**
         * Sized with the byte count: 1024 x 36 = 36864 floats, room for 4096 vertices or 1024
         * quads before the first growth.
         */
        float[] geo = new float[INITIAL_CAPACITY * BYTES_PER_VERT];
        int size = 0;

        Batch(class_2960 tex) {
            texture = tex;
        }

        void add(Matrix4f m, float x, float y, float w, float h,
                 float u0, float v0, float u1, float v1,
                 int r, int g, int b, int a, float z) {
            // Checked once per quad, since the four writeVert calls below assume room for four
            // vertices.
            ensureCapacity();
            // Channels map from 0-255 to 0-1, e.g. 128 becomes about 0.502.
            float rf = r / 255f, gf = g / 255f, bf = b / 255f, af = a / 255f;
            // 4 verts per quad, (TL, BL, BR, TR) for GL_TRIANGLE_FAN → 0,1,2 + 0,2,3
            writeVert(m, x, y, z, rf, gf, bf, af, u0, v0);
            // v0 goes with the top edge y and v1 with y + h, while u0 and u1 follow x and x + w.
            writeVert(m, x, y + h, z, rf, gf, bf, af, u0, v1);
            writeVert(m, x + w, y + h, z, rf, gf, bf, af, u1, v1);
            writeVert(m, x + w, y, z, rf, gf, bf, af, u1, v0);
        }

        private void writeVert(Matrix4f m,
                               float lx, float ly, float lz,
                               float r, float g, float b, float a,
                               float u, float v) {
            int i = size * FLOATS_PER_VERT;
            // Each position is the matrix times (x, y, z, 1), keeping only xyz with no perspective
            // divide; e.g. with m00 = 2/W and m30 = -1, x = 0 maps to -1 and x = W to +1.
            geo[i] = m.m00() * lx + m.m10() * ly + m.m20() * lz + m.m30();
            geo[i + 1] = m.m01() * lx + m.m11() * ly + m.m21() * lz + m.m31();
            geo[i + 2] = m.m02() * lx + m.m12() * ly + m.m22() * lz + m.m32();
            geo[i + 3] = r;
            geo[i + 4] = g;
            geo[i + 5] = b;
            geo[i + 6] = a;
            geo[i + 7] = u;
            geo[i + 8] = v;
            size++;
        }

        private void ensureCapacity() {
            // Grows when the next four vertices would not fit; e.g. at 4096 vertices, 4100 x 9 =
            // 36900 > 36864, so the array doubles to 73728 floats.
            if ((size + VERTS_PER_QUAD) * FLOATS_PER_VERT <= geo.length) return;
            float[] grown = new float[geo.length * 2];
            System.arraycopy(geo, 0, grown, 0, size * FLOATS_PER_VERT);
            geo = grown;
        }
    }
}
