package com.dorvevel.engine.mdi;

import com.dorvevel.engine.memory.panama.NativeChunkBuffer;

import java.lang.foreign.MemorySegment;
import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL44C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ══════════════════════════════════════════════════════════════════════════════
 *  DorvevelEngine — Persistent Coherent Buffer
 * ══════════════════════════════════════════════════════════════════════════════
 *
 *  Maintains a single large GPU buffer that is:
 *
 *    1. Created with glBufferStorage() (GL 4.4 / ARB_buffer_storage) when available
 *    2. Mapped persistently — the mapping is kept until {@link #close()}
 *    3. Written via Panama Foreign API MemorySegments
 *    4. Either coherent (no flush needed) or flushed with
 *       glFlushMappedBufferRange after each upload
 *
 *  Without buffer storage support, or when mapping fails, the buffer falls
 *  back to glBufferData + glBufferSubData uploads.
 */
public final class PersistentCoherentBuffer implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/pcbuf");

    // GL map/storage flag bits
    private static final int GL_MAP_WRITE_BIT              = 0x0002;
    private static final int GL_MAP_PERSISTENT_BIT         = 0x0040;
    private static final int GL_MAP_COHERENT_BIT           = 0x0080;
    private static final int GL_MAP_INVALIDATE_RANGE_BIT   = 0x0004;
    private static final int GL_MAP_FLUSH_EXPLICIT_BIT     = 0x0010;

    // ── Identity ──────────────────────────────────────────────────────────────
    private int glId = 0;
    private final int target;
    private final long requestedCapacity;
    private long gpuCapacity = 0L;

    // ── Persistent mapping ────────────────────────────────────────────────────
    /** GL-allocated mapping — kept alive until the buffer is closed */
    private ByteBuffer mappedJavaBuf = null;
    /** Panama view over the same memory */
    private MemorySegment mappedSegment = null;

    // ── Mode ──────────────────────────────────────────────────────────────────
    public enum MappingMode {
        /** glBufferStorage + GL_MAP_PERSISTENT_BIT + GL_MAP_COHERENT_BIT */
        PERSISTENT_COHERENT,
        /** glBufferStorage + persistent non-coherent mapping, flushed after each upload */
        PERSISTENT_FLUSH,
        /** glBufferData + glBufferSubData fallback */
        BUFFER_SUB_DATA
    }
    private MappingMode mode = MappingMode.BUFFER_SUB_DATA;

    private boolean initialised = false;

    /**
     * Only stores the size and binding target; no GL object exists until init() runs with a
     * current GL context.
     */
    public PersistentCoherentBuffer(long capacityBytes, int target) {
        this.requestedCapacity = capacityBytes;
        this.target = target;
    }

    // ── Initialisation ────────────────────────────────────────────────────────

    public void init() {
        // init() runs at most once, so a buffer whose glGenBuffers returned 0 stays invalid for
        // good.
        if (initialised) return;
        initialised = true;

        glId = GL15C.glGenBuffers();
        if (glId == 0) {
            LOG.error("[DorvevelEngine/PCBuf] glGenBuffers returned 0 — MDI disabled");
            return;
        }

        // Storage, mapping and fallback allocation all act on whatever is bound to target, so the
        // buffer must be bound first; init() leaves target bound to 0 afterwards, not to any
        // earlier binding.
        GL15C.glBindBuffer(target, glId);

        // Check GL version for Buffer Storage extension
        GLCapabilities caps = GL.getCapabilities();
        // Either core GL 4.4 or the ARB extension provides glBufferStorage.
        boolean hasBufferStorage = caps.OpenGL44 || caps.GL_ARB_buffer_storage;

        if (hasBufferStorage) {
            tryPersistentInit(caps);
        } else {
            // Pre-4.4 fallback: standard buffer data
            fallbackInit();
        }

        GL15C.glBindBuffer(target, 0);
        LOG.info("[DorvevelEngine/PCBuf] id={} cap={}B mode={}", glId, gpuCapacity, mode);
    }

    private void tryPersistentInit(GLCapabilities caps) {
        try {
            // Allocate immutable storage with write+persistent+coherent flags
            int storageFlags = GL_MAP_WRITE_BIT | GL_MAP_PERSISTENT_BIT | GL_MAP_COHERENT_BIT;
            // Storage from glBufferStorage is immutable, so the capacity is fixed for the life of
            // this GL name; the map flags used below must be a subset of these storage flags.
            GL44C.glBufferStorage(target, requestedCapacity, storageFlags);
            gpuCapacity = requestedCapacity;

            // Map it immediately — one ByteBuffer for the lifetime of this buffer
            int mapFlags = GL_MAP_WRITE_BIT | GL_MAP_PERSISTENT_BIT | GL_MAP_COHERENT_BIT;
            // The mapping covers the whole buffer from offset 0, so a GPU byte offset is also the
            // offset into mappedSegment.
            mappedJavaBuf = GL30C.glMapBufferRange(target, 0L, requestedCapacity, mapFlags);

            if (mappedJavaBuf != null) {
                mappedSegment = MemorySegment.ofBuffer(mappedJavaBuf);
                mode = MappingMode.PERSISTENT_COHERENT;
                LOG.info("[DorvevelEngine/PCBuf] Persistent coherent mapping active — zero-copy GPU bridge enabled");
            } else {
                // Coherent mapping failed — try a non-coherent persistent mapping
                mapFlags = GL_MAP_WRITE_BIT | GL_MAP_PERSISTENT_BIT
                           | GL_MAP_INVALIDATE_RANGE_BIT | GL_MAP_FLUSH_EXPLICIT_BIT;
                mappedJavaBuf = GL30C.glMapBufferRange(target, 0L, requestedCapacity, mapFlags);
                if (mappedJavaBuf != null) {
                    mappedSegment = MemorySegment.ofBuffer(mappedJavaBuf);
                    // In this mode every upload is followed by glFlushMappedBufferRange over the
                    // written range.
                    mode = MappingMode.PERSISTENT_FLUSH;
                    LOG.info("[DorvevelEngine/PCBuf] Persistent (non-coherent) mapping active");
                } else {
                    LOG.warn("[DorvevelEngine/PCBuf] glMapBufferRange returned null — falling back to glBufferSubData");
                    fallbackInit();
                }
            }
        } catch (Exception e) {
            LOG.warn("[DorvevelEngine/PCBuf] Buffer storage init failed: {} — falling back", e.getMessage());
            // Immutable storage may already exist — recreate the buffer before the fallback
            GL15C.glBindBuffer(target, 0);
            // A new GL name is needed because a name given immutable storage cannot be reallocated
            // with glBufferData.
            GL15C.glDeleteBuffers(glId);
            glId = GL15C.glGenBuffers();
            GL15C.glBindBuffer(target, glId);
            fallbackInit();
        }
    }

    private void fallbackInit() {
        // Contents are undefined until written; GL_DYNAMIC_DRAW marks the buffer as updated
        // repeatedly.
        GL15C.glBufferData(target, requestedCapacity, GL15C.GL_DYNAMIC_DRAW);
        gpuCapacity = requestedCapacity;
        mode = MappingMode.BUFFER_SUB_DATA;
    }

    // ── Data upload ───────────────────────────────────────────────────────────

    /**
     * Upload data from a Panama MemorySegment into the GPU buffer.
     * In the persistent modes the data is copied straight into the mapping.
     *
     * @param src    MemorySegment containing the data (from NativeChunkBuffer)
     * @param length Number of bytes to copy
     * @param dstOffset Byte offset in the GPU buffer to write to
     */
    public void uploadSegment(MemorySegment src, long length, long dstOffset) {
        // Zero-length uploads and buffers without a GL name do nothing. Bytes are always read from
        // offset 0 of src, and dstOffset + length must lie within gpuCapacity; in the mapped modes
        // MemorySegment.copy throws if the range leaves the mapping.
        if (glId == 0 || length == 0L) return;

        switch (mode) {
            case PERSISTENT_COHERENT -> {
                // Direct Panama copy — coherent mapping means no flush needed
                MemorySegment.copy(src, 0L, mappedSegment, dstOffset, length);
            }
            case PERSISTENT_FLUSH -> {
                // Panama copy then explicit flush
                MemorySegment.copy(src, 0L, mappedSegment, dstOffset, length);
                GL15C.glBindBuffer(target, glId);
                // The flush offset is relative to the mapped range, which starts at 0, so
                // dstOffset can be passed as is.
                GL30C.glFlushMappedBufferRange(target, dstOffset, length);
                GL15C.glBindBuffer(target, 0);
            }
            case BUFFER_SUB_DATA -> {
                // Fallback: view the segment as a ByteBuffer for glBufferSubData
                java.nio.ByteBuffer view = src.asByteBuffer()
                    .limit((int)Math.min(length, Integer.MAX_VALUE));
                GL15C.glBindBuffer(target, glId);
                GL15C.glBufferSubData(target, dstOffset, view);
                GL15C.glBindBuffer(target, 0);
            }
        }
    }

    /**
     * Upload from a NativeChunkBuffer.
     */
    public void uploadNativeBuffer(NativeChunkBuffer nativeBuf, long dstOffset) {
        // Uploads writtenBytes() bytes from the start of the segment.
        uploadSegment(nativeBuf.segment(), nativeBuf.writtenBytes(), dstOffset);
    }

    // ── GL binding helpers ────────────────────────────────────────────────────

    /** Bind this buffer as the current target */
    public void bind() {
        if (glId != 0) GL15C.glBindBuffer(target, glId);
    }

    /** Unbind */
    public void unbind() {
        GL15C.glBindBuffer(target, 0);
    }

    // ── Properties ────────────────────────────────────────────────────────────

    public int glId()           { return glId; }
    public long gpuCapacity()   { return gpuCapacity; }
    public boolean isValid()    { return glId != 0; }
    public MappingMode mode()   { return mode; }

    /** Raw MemorySegment view of the mapped GPU memory */
    public MemorySegment mappedSegment() { return mappedSegment; }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    @Override
    public void close() {
        if (glId == 0) return;
        // GL failures during teardown are ignored so that glId is still reset below.
        try {
            if (mappedJavaBuf != null) {
                GL15C.glBindBuffer(target, glId);
                // After unmapping, the ByteBuffer and segment refer to released memory, so both
                // references are dropped.
                GL30C.glUnmapBuffer(target);
                GL15C.glBindBuffer(target, 0);
                mappedJavaBuf = null;
                mappedSegment = null;
            }
            GL15C.glDeleteBuffers(glId);
        } catch (Exception ignored) {}
        LOG.debug("[DorvevelEngine/PCBuf] id={} closed", glId);
        // With glId 0, later uploads, bind() and close() all become no-ops.
        glId = 0;
    }
}
