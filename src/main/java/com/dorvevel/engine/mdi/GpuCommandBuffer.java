package com.dorvevel.engine.mdi;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GPU-side indirect command buffer for MDI batching.
 *
 * ## Backing memory: persistent coherent when available
 *
 * When MDI is supported, a {@link PersistentCoherentBuffer} is created and,
 * if it provides a mapped segment, commands are written straight into that
 * mapping.  Capacity is fixed at creation; the caller must pre-size it
 * correctly.
 *
 * When no persistent mapping is available, commands are staged in an
 * arena-allocated segment and uploaded with {@code glBufferSubData()} at
 * flush time.
 *
 * ## Per-draw fallback
 *
 * On drivers without GL 4.3 or GL_ARB_multi_draw_indirect, the buffer falls
 * back to individual draw calls but still accumulates commands in the same
 * format for uniform API usage.
 *
 * ## Command layout (GL_DRAW_INDIRECT_BUFFER, 20 bytes per entry)
 *
 *   offset 0:  uint32  count
 *   offset 4:  uint32  instanceCount
 *   offset 8:  uint32  firstIndex
 *   offset 12: uint32  baseVertex
 *   offset 16: uint32  baseInstance
 */
public final class GpuCommandBuffer implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/gcmdbuf");

    private static final int GL_DRAW_INDIRECT_BUFFER = 0x8F3F;

    /** Byte size of one DrawElementsIndirectCommand record. */
    public static final int COMMAND_STRIDE = 5 * Integer.BYTES;   // 20

    /**
     * Byte offsets inside one record, in the order GL reads them.
     */
    private static final int OFF_COUNT          = 0 * Integer.BYTES;
    private static final int OFF_INSTANCE_COUNT  = 1 * Integer.BYTES;
    private static final int OFF_FIRST_INDEX     = 2 * Integer.BYTES;
    private static final int OFF_BASE_VERTEX     = 3 * Integer.BYTES;
    private static final int OFF_BASE_INSTANCE   = 4 * Integer.BYTES;

    // ---------------------------------------------------------------- //
    //  Fields
    // ---------------------------------------------------------------- //

    private final int maxCommands;

    // Persistent coherent buffer (preferred path)
    private PersistentCoherentBuffer indirectBuf;
    /**
     * Points at the persistent mapping or at heapSegment; flushMdi tells the two paths apart by
     * reference identity.
     */
    private MemorySegment            cmdSegment;

    // Fallback: arena-allocated staging segment
    private Arena         heapArena;
    private MemorySegment heapSegment;

    private int     writeCount    = 0;
    private boolean mdiSupported  = false;
    private boolean initialised   = false;

    private final AtomicInteger batchedCalls  = new AtomicInteger(0);
    private final AtomicInteger fallbackCalls = new AtomicInteger(0);

    // ---------------------------------------------------------------- //
    //  Constructor
    // ---------------------------------------------------------------- //

    public GpuCommandBuffer(int maxCommands) {
        // Capacity is fixed here; nothing is allocated until init.
        this.maxCommands = maxCommands;
    }

    // ---------------------------------------------------------------- //
    //  Init
    // ---------------------------------------------------------------- //

    public void init() {
        // The flag is set before allocation, so a second call is a no-op and a failed init is
        // never retried.
        if (initialised) return;
        initialised = true;

        GLCapabilities caps = GL.getCapabilities();
        // Either core 4.3 or the ARB extension provides glMultiDrawElementsIndirect.
        mdiSupported = caps.OpenGL43 || caps.GL_ARB_multi_draw_indirect;

        // The long multiply keeps large counts from overflowing int; 4096 commands give 81920
        // bytes.
        long bufSize = (long) maxCommands * COMMAND_STRIDE;

        if (mdiSupported) {
            // Attempt persistent coherent mapping first
            indirectBuf = new PersistentCoherentBuffer(bufSize, GL_DRAW_INDIRECT_BUFFER);
            indirectBuf.init();

            // A null mapping means commands are staged in heap memory and uploaded in flushMdi.
            if (indirectBuf.mappedSegment() != null) {
                cmdSegment = indirectBuf.mappedSegment();
                LOG.info("[DorvevelEngine/GCmdBuf] MDI active — persistent coherent command buffer ({}B)", bufSize);
            } else {
                // No persistent mapping — stage commands and upload at flush time
                cmdSegment = allocHeapSegment(bufSize);
                LOG.info("[DorvevelEngine/GCmdBuf] MDI active — heap-staged command buffer ({}B)", bufSize);
            }
        } else {
            // Per-draw fallback — still need a segment for consistent API
            cmdSegment = allocHeapSegment(bufSize);
            LOG.info("[DorvevelEngine/GCmdBuf] MDI not available — using per-draw fallback");
        }
    }

    private MemorySegment allocHeapSegment(long size) {
        // A confined arena's segment is usable only from the thread that ran init, so add and
        // flush must run on that thread.
        heapArena   = Arena.ofConfined();
        // 4-byte alignment matches the int writes.
        heapSegment = heapArena.allocate(size, 4L);
        return heapSegment;
    }

    // ---------------------------------------------------------------- //
    //  Begin frame
    // ---------------------------------------------------------------- //

    public void begin() {
        // Bytes beyond writeCount stay from earlier frames but are never read, because every draw
        // uses writeCount as its limit.
        writeCount = 0;
        batchedCalls.set(0);
        fallbackCalls.set(0);
        // No buffer clear needed — we overwrite from offset 0 each frame
    }

    // ---------------------------------------------------------------- //
    //  Add
    // ---------------------------------------------------------------- //

    public void add(int count, int instanceCount, int firstIndex,
                    int baseVertex, int baseInstance) {
        // The buffer never grows; every extra command is dropped and logs one warning.
        if (writeCount >= maxCommands) {
            LOG.warn("[DorvevelEngine/GCmdBuf] Command buffer full ({}) — draw dropped", maxCommands);
            return;
        }
        long base = (long) writeCount * COMMAND_STRIDE;
        writeInt(base + OFF_COUNT,          count);
        writeInt(base + OFF_INSTANCE_COUNT, instanceCount);
        writeInt(base + OFF_FIRST_INDEX,    firstIndex);
        writeInt(base + OFF_BASE_VERTEX,    baseVertex);
        writeInt(base + OFF_BASE_INSTANCE,  baseInstance);
        writeCount++;
    }

    private void writeInt(long offset, int value) {
        // GL reads the command in native byte order.
        cmdSegment.set(ValueLayout.JAVA_INT.withOrder(ByteOrder.nativeOrder()), offset, value);
    }

    // ---------------------------------------------------------------- //
    //  Flush
    // ---------------------------------------------------------------- //

    public void flush(int mode, int indexType) {
        // With the config off nothing is drawn on either path, and staged commands stay until
        // begin.
        if (!DorvevelEngineConfig.get().mdiEnabled || writeCount == 0) return;

        // An invalid persistent buffer sends every command through individual draws.
        if (mdiSupported && indirectBuf != null && indirectBuf.isValid()) {
            flushMdi(mode,indexType);
        } else {
            flushFallback(mode,indexType);
        }
    }

    private void flushMdi(int mode,  int indexType) {
        // If heap-staged (no persistent mapping), upload current data first
        if (cmdSegment == heapSegment && indirectBuf != null) {
            // The limit restricts the upload to written records, e.g. 10 commands upload 200
            // bytes.
            ByteBuffer javaBuf = cmdSegment.asByteBuffer()
                    .limit(writeCount * COMMAND_STRIDE);
            indirectBuf.bind();
            GL15C.glBufferSubData(GL_DRAW_INDIRECT_BUFFER, 0L, javaBuf);
        } else {
            indirectBuf.bind();
        }

        // Offset 0 and stride 20 read records from the start of the bound buffer.
        GL43C.glMultiDrawElementsIndirect(mode, indexType, 0L, writeCount, COMMAND_STRIDE);
        indirectBuf.unbind();
        batchedCalls.addAndGet(writeCount);
    }

    private void flushFallback(int mode, int indexType) {
        // The byte offset is firstIndex × the index size, e.g. firstIndex 300 of 16-bit indices
        // gives byte 600. baseInstance needs GL 4.2 and is not applied.
        int indexSize = indexType == GL11C.GL_UNSIGNED_BYTE ? 1 : indexType == GL11C.GL_UNSIGNED_SHORT ? 2 : 4;
        for (int i = 0; i < writeCount; i++) {
            long base = (long) i * COMMAND_STRIDE;
            int count      = readInt(base + OFF_COUNT);
            int instances  = readInt(base + OFF_INSTANCE_COUNT);
            int firstIndex = readInt(base + OFF_FIRST_INDEX);
            int baseVertex = readInt(base + OFF_BASE_VERTEX);
            GL32C.glDrawElementsInstancedBaseVertex(mode, count, indexType, (long) firstIndex * indexSize, instances, baseVertex);
            fallbackCalls.incrementAndGet();
        }
    }

    private int readInt(long offset) {
        return cmdSegment.get(ValueLayout.JAVA_INT.withOrder(ByteOrder.nativeOrder()), offset);
    }

    // ---------------------------------------------------------------- //
    //  Accessors
    // ---------------------------------------------------------------- //

    public int  stagedCount()    { return writeCount; }
    public boolean isMdiSupported(){ return mdiSupported; }

    public int getBatchedCalls()  { return batchedCalls.get(); }
    public int getFallbackCalls() { return fallbackCalls.get(); }

    // ---------------------------------------------------------------- //
    //  Cleanup
    // ---------------------------------------------------------------- //

    @Override
    public void close() {
        // Closing the arena frees the staging segment; the segment must not be used afterwards.
        if (indirectBuf != null) indirectBuf.close();
        if (heapArena   != null) heapArena.close();
    }
}
