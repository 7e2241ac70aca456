package com.dorvevel.engine.mdi;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL15C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an OpenGL buffer object that is allocated once and updated via
 * glBufferData/glBufferSubData each frame.
 *
 * The caller may prefer {@link PersistentCoherentBuffer} where persistent
 * mapping is available — this class uses only GL 1.5 buffer calls.
 */
public final class PersistentBuffer implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/pbuf");

    // ---------------------------------------------------------------- //
    //  Fields
    // ---------------------------------------------------------------- //

    private int glId;
    /**
     * In bytes; 0 when no data store has been specified.
     */
    private int gpuCapacity;
    private final int usage;
    private final int target;

    // ---------------------------------------------------------------- //
    //  Constructor
    // ---------------------------------------------------------------- //

    /**
     * Allocates the buffer on the GPU.
     *
     * @param initialCapacity bytes to allocate upfront
     * @param target          GL_ARRAY_BUFFER, GL_DRAW_INDIRECT_BUFFER, etc.
     * @param usage           GL_STREAM_DRAW, GL_DYNAMIC_DRAW, GL_STATIC_DRAW
     */
    public PersistentBuffer(int initialCapacity, int target, int usage) {
        this.target = target;
        this.usage  = usage;

        try {
            this.glId = GL15C.glGenBuffers();

            // Capacity 0 creates a name without storage, so the first non-empty upload
            // reallocates.
            if (initialCapacity > 0) {
                bind();
                // Allocates the store without supplying initial data.
                GL15C.glBufferData(target, initialCapacity, usage);
                this.gpuCapacity = initialCapacity;
                unbind();
            }

            LOGGER.debug("[DorvevelEngine] PersistentBuffer id={} cap={} target=0x{} usage=0x{}",
                glId, initialCapacity, Integer.toHexString(target), Integer.toHexString(usage));

        } catch (Exception e) {
            LOGGER.warn("[DorvevelEngine] PersistentBuffer init failed — MDI will fall back: {}", e.getMessage());
            // 0 marks the buffer as invalid; isValid, upload and bind all check it.
            this.glId = 0;
        }
    }

    // ---------------------------------------------------------------- //
    //  Upload
    // ---------------------------------------------------------------- //

    /**
     * Upload data. Reallocates GPU buffer if data exceeds current capacity.
     */
    public void upload(ByteBuffer src) {
        if (glId == 0 || src == null) return;

        try {
            bind();
            // src is expected at position 0, so its limit equals the bytes sent.
            int bytes = src.limit();

            // The store grows only to the exact size needed and never shrinks. A smaller upload
            // overwrites from byte 0 and leaves older bytes past its end.
            if (bytes > gpuCapacity) {
                // Reallocate: re-specify the full data store
                GL15C.glBufferData(target, src, usage);
                gpuCapacity = bytes;
            } else {
                GL15C.glBufferSubData(target, 0L, src);
            }

            unbind();
        } catch (Exception e) {
            LOGGER.warn("[DorvevelEngine] PersistentBuffer.upload failed: {}", e.getMessage());
        }
    }

    /**
     * Upload only a sub-range of data.
     * Use when you know you only changed a portion of the buffer.
     */
    public void uploadRange(ByteBuffer src, long offset) {
        // Capacity is not checked here; the caller must keep offset plus the bytes in src within
        // gpuCapacity.
        if (glId == 0 || src == null) return;

        try {
            bind();
            // Partial update starting at the given offset
            GL15C.glBufferSubData(target, offset, src);
            unbind();
        } catch (Exception e) {
            LOGGER.warn("[DorvevelEngine] PersistentBuffer.uploadRange failed: {}", e.getMessage());
        }
    }

    // ---------------------------------------------------------------- //
    //  Bind / Unbind
    // ---------------------------------------------------------------- //

    public void bind() {
        // An invalid buffer is never bound, while unbind always clears the target's binding.
        if (glId != 0) GL15C.glBindBuffer(target, glId);
    }

    public void unbind() {
        GL15C.glBindBuffer(target, 0);
    }

    // ---------------------------------------------------------------- //
    //  Accessors
    // ---------------------------------------------------------------- //

    public int glId()        { return glId; }
    public int gpuCapacity() { return gpuCapacity; }
    public boolean isValid() { return glId != 0; }

    // ---------------------------------------------------------------- //
    //  Cleanup
    // ---------------------------------------------------------------- //

    @Override
    public void close() {
        if (glId != 0) {
            try { GL15C.glDeleteBuffers(glId); } catch (Exception ignored) {}
            LOGGER.debug("[DorvevelEngine] PersistentBuffer id={} deleted", glId);
            // Resetting the id makes close idempotent and turns later uploads into no-ops.
            glId        = 0;
            gpuCapacity = 0;
        }
    }
}
