package com.dorvevel.engine.mdi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates indirect draw commands for a single frame.
 *
 * Each command is 20 bytes in the OpenGL layout:
 *   uint count         — number of indices for this draw
 *   uint instanceCount — number of instances
 *   uint firstIndex    — offset into the shared index buffer
 *   uint baseVertex    — offset added to each index
 *   uint baseInstance  — base instance for this draw
 */
public final class CommandBuffer {

    /**
     * Five 4-byte ints.
     */
    public static final int COMMAND_STRIDE = 20;   // bytes per indirect command

    /**
     * Each queued command allocates its own 5-int array.
     */
    private final List<int[]>  pending;      // [count, instanceCount, firstIndex, baseVertex, baseInstance]
    private       ByteBuffer   serialised;   // direct buffer in native byte order, as GL reads it

    public CommandBuffer(int initialCapacity) {
        this.pending    = new ArrayList<>(initialCapacity);
        // The capacity is given in commands, not bytes: 1024 commands give 20480 bytes.
        this.serialised = ByteBuffer.allocateDirect(initialCapacity * COMMAND_STRIDE).order(ByteOrder.nativeOrder());
    }

    // ---------------------------------------------------------------- //
    //  Add
    // ---------------------------------------------------------------- //

    public void add(int count, int instanceCount, int firstIndex,
                    int baseVertex, int baseInstance) {
        pending.add(new int[]{count, instanceCount, firstIndex, baseVertex, baseInstance});
    }

    public int size()    { return pending.size(); }
    public boolean isEmpty() { return pending.isEmpty(); }

    // ---------------------------------------------------------------- //
    //  Build  (pack pending list → ByteBuffer for GPU upload)
    // ---------------------------------------------------------------- //

    /**
     * Serialise all pending commands into the internal ByteBuffer.
     * The buffer is reused across frames (grow-only).
     * Caller MUST call {@link #reset()} after the frame is done.
     */
    public ByteBuffer build() {
        int needed = pending.size() * COMMAND_STRIDE;
        if (serialised.capacity() < needed) {
            // The buffer grows to twice the need, e.g. 1100 commands need 22000 bytes and get
            // 44000. Old contents are dropped because every byte is rewritten below.
            serialised = ByteBuffer.allocateDirect(needed * 2).order(ByteOrder.nativeOrder());
        }
        // Resets position and limit so writing starts at byte 0.
        serialised.clear();
        for (int[] cmd : pending) {
            serialised.putInt(cmd[0]);   // count
            serialised.putInt(cmd[1]);   // instanceCount
            serialised.putInt(cmd[2]);   // firstIndex
            serialised.putInt(cmd[3]);   // baseVertex
            serialised.putInt(cmd[4]);   // baseInstance
        }
        // The limit becomes the written length. The returned buffer is the shared instance and the
        // next build overwrites it.
        serialised.flip();
        return serialised;
    }

    /**
     * Only the queue is cleared; the serialised buffer is kept for reuse.
     */
    public void reset() {
        pending.clear();
    }
}
