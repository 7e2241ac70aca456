package com.dorvevel.engine.memory.panama;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NativeChunkBuffer — off-heap vertex buffer using Panama FFI.
 *
 * <p>32-byte vertex layout (native byte order):</p>
 * <pre>
 *   offset 0  : float x, y, z      (12 bytes)
 *   offset 12 : byte nx, ny, nz    (+ 1 pad byte)
 *   offset 16 : byte r, g, b, a
 *   offset 20 : short packedU
 *   offset 22 : short packedV
 *   offset 24 : int packedLight
 *   offset 28 : float textureLayer
 * </pre>
 *
 * <p>If off-heap allocation fails, a heap-backed segment is used instead.</p>
 */
public final class NativeChunkBuffer implements AutoCloseable {

    /**
     * Every warning from this class goes through this one logger, whatever thread calls it.
     */
    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/panama");

    /** Stride of one vertex in bytes. */
    public static final int VERTEX_STRIDE = 32;

    // Vertex field offsets (bytes from vertex start)
    private static final int OFF_X          = 0;
    private static final int OFF_Y          = 4;
    private static final int OFF_Z          = 8;
    private static final int OFF_NORMAL     = 12;
    private static final int OFF_COLOR      = 16;
    private static final int OFF_U          = 20;
    private static final int OFF_V          = 22;
    private static final int OFF_LIGHT      = 24;
    private static final int OFF_LAYER      = 28;

    /**
     * These handles take (segment, long byte offset). They use native byte order to match the
     * layout above.
     */
    private static final VarHandle VH_FLOAT = ValueLayout.JAVA_FLOAT
            .withOrder(ByteOrder.nativeOrder()).varHandle();
    private static final VarHandle VH_INT   = ValueLayout.JAVA_INT
            .withOrder(ByteOrder.nativeOrder()).varHandle();
    private static final VarHandle VH_SHORT = ValueLayout.JAVA_SHORT
            .withOrder(ByteOrder.nativeOrder()).varHandle();
    private static final VarHandle VH_BYTE  = ValueLayout.JAVA_BYTE
            .withOrder(ByteOrder.nativeOrder()).varHandle();

    private final Arena arena;
    private final MemorySegment segment;
    private long writeOffset;
    private final long capacity;
    private final boolean isNative;

    /**
     * Allocate a buffer sized for {@code vertexCount} vertices.
     */
    public static NativeChunkBuffer allocate(int vertexCount) {
        // The multiply is done in long so large counts do not overflow int: 100,000,000 vertices *
        // 32 = 3,200,000,000 bytes.
        long bytes = (long) vertexCount * VERTEX_STRIDE;
        try {
            // A confined arena lets only the thread that created it access the segment and close
            // it.
            Arena arena = Arena.ofConfined();
            // 64-byte alignment
            MemorySegment seg = arena.allocate(bytes, 64);
            return new NativeChunkBuffer(arena, seg, bytes, true);
        } catch (OutOfMemoryError | IllegalStateException e) {
            // Fallback to heap array
            LOG.warn("[DorvevelEngine/Panama] Off-heap alloc failed ({}B), falling back to heap: {}", bytes, e.getMessage());
            // The heap path also gets its own arena, so close() works the same way for both kinds
            // of buffer.
            Arena heap = Arena.ofConfined();
            // Java arrays are indexed by int, so the array length is clamped to Integer.MAX_VALUE. A
            // long[] gives the 8-byte alignment the float, int and short handles need; a byte[] has 1.
            MemorySegment fallback = MemorySegment.ofArray(new long[(int) Math.min((bytes + 7) / 8, Integer.MAX_VALUE)]);
            return new NativeChunkBuffer(heap, fallback, bytes, false);
        }
    }

    /**
     * capacity is in bytes, not vertices. The write cursor always starts at 0.
     */
    private NativeChunkBuffer(Arena arena, MemorySegment segment, long capacity, boolean isNative) {
        this.arena = arena;
        this.segment = segment;
        this.capacity = capacity;
        this.isNative = isNative;
        this.writeOffset = 0;
    }

    /**
     * Write one vertex into the buffer. Dropped with a warning if the buffer is full.
     *
     * @param x,y,z      position
     * @param nx,ny,nz   normal
     * @param r,g,b,a    color (0-255 each)
     * @param packedU,packedV packed short texture coordinates
     * @param packedLight packed light value
     * @param textureLayer texture layer
     */
    public void putVertex(
        float x, float y, float z,
        float nx, float ny, float nz,
        int r, int g, int b, int a,
        int packedU, int packedV,
        int packedLight,
        float textureLayer
    ) {
        // The whole stride must fit, so a partial vertex is never written and the cursor stays
        // put. With a capacity of 64, two vertices fit and a third call at offset 64 is dropped.
        if (writeOffset + VERTEX_STRIDE > capacity) {
            LOG.warn("[DorvevelEngine/Panama] NativeChunkBuffer overflow — vertex dropped");
            return;
        }
        long base = writeOffset;

        VH_FLOAT.set(segment, base + OFF_X, x);
        VH_FLOAT.set(segment, base + OFF_Y, y);
        VH_FLOAT.set(segment, base + OFF_Z, z);

        // Pack normals as signed bytes (scaled by 127)
        VH_BYTE.set(segment, base + OFF_NORMAL,     (byte)(int)(nx * 127f));
        // The cast truncates toward zero: 1.0 stores 127, -1.0 stores -127, and 0.5 stores 63.
        VH_BYTE.set(segment, base + OFF_NORMAL + 1, (byte)(int)(ny * 127f));
        VH_BYTE.set(segment, base + OFF_NORMAL + 2, (byte)(int)(nz * 127f));
        VH_BYTE.set(segment, base + OFF_NORMAL + 3, (byte) 0); // pad

        // Only the low 8 bits are kept. 255 is stored as byte -1 and reads back as 255 when
        // treated as unsigned.
        VH_BYTE.set(segment, base + OFF_COLOR,     (byte) r);
        VH_BYTE.set(segment, base + OFF_COLOR + 1, (byte) g);
        VH_BYTE.set(segment, base + OFF_COLOR + 2, (byte) b);
        VH_BYTE.set(segment, base + OFF_COLOR + 3, (byte) a);

        // Only the low 16 bits of each packed coordinate are kept.
        VH_SHORT.set(segment, base + OFF_U, (short) packedU);
        VH_SHORT.set(segment, base + OFF_V, (short) packedV);

        VH_INT.set(segment,   base + OFF_LIGHT, packedLight);
        VH_FLOAT.set(segment, base + OFF_LAYER, textureLayer);

        // The cursor advances only after every field is written, so it stays a multiple of
        // VERTEX_STRIDE.
        writeOffset += VERTEX_STRIDE;
    }

    /**
     * Direct float write at absolute byte offset.
     */
    public void putFloatAt(long byteOffset, float value) {
        // This absolute write does not move the cursor and does not check it against capacity.
        VH_FLOAT.set(segment, byteOffset, value);
    }

    /**
     * Direct int write at absolute byte offset.
     */
    public void putIntAt(long byteOffset, int value) {
        VH_INT.set(segment, byteOffset, value);
    }

    /** The underlying MemorySegment. */
    public MemorySegment segment() { return segment; }

    /** Number of bytes written. */
    public long writtenBytes() { return writeOffset; }

    /** Number of vertices written. */
    public int verticesWritten() { return (int)(writeOffset / VERTEX_STRIDE); }

    /** Whether this buffer is backed by actual native memory. */
    public boolean isNative() { return isNative; }

    /** Reset write cursor for reuse. */
    public void reset() { writeOffset = 0; }

    /**
     * After close, the segment must not be used, and a confined arena must be closed by its owning
     * thread.
     */
    @Override
    public void close() {
        // A second close or a close from another thread throws. That exception is logged here and
        // not rethrown.
        try {
            arena.close();
        } catch (Exception e) {
            LOG.warn("[DorvevelEngine/Panama] Arena close failed: {}", e.getMessage());
        }
    }

    @Override
    public String toString() {
        return String.format("NativeChunkBuffer{native=%b, written=%d/%d bytes, verts=%d}",
            isNative, writeOffset, capacity, verticesWritten());
    }
}
