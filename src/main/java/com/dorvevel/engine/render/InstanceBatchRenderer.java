package com.dorvevel.engine.render;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1297;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity batching + indirect command buffer.
 *
 *  ● QUEUE pre-sized to 64 entity classes
 *  ● Same-class entities coalesced; savings tracked via frameSwitchesSaved
 *  ● Indirect command struct: 20 bytes
 *    (indexCount, instanceCount, firstIndex, vertexOffset, firstInstance)
 *  ● writeIndirectCommand() writes directly into the ByteBuffer at correct offset
 */
public final class InstanceBatchRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/batch");

    // ── MDI layout ────────────────────────────────────────────────────────────
    private static final int CMD_STRIDE = 20;    // bytes per indirect command
    /**
     * 4096 commands × 20 bytes = 81920 bytes, logged as 80 KB.
     */
    private static final int MAX_CMDS   = 4096;  // pre-allocated command slots

    // Single indirect command buffer
    private static java.nio.ByteBuffer indirectBuffer = null;
    /**
     * The next free command slot. Also written as the baseInstance of the command stored there.
     */
    private static int cmdWriteIdx = 0;

    // ── Per-class entity queue (pre-sized for 64 classes) ─────────────────────
    private static final Object2ObjectOpenHashMap<Class<?>, List<class_1297>> QUEUE =
            new Object2ObjectOpenHashMap<>(64);

    // ── Stats ─────────────────────────────────────────────────────────────────
    private static final AtomicInteger frameDrawCalls    = new AtomicInteger(0);
    private static final AtomicInteger frameCmdCount     = new AtomicInteger(0);
    private static final AtomicInteger frameSwitchesSaved = new AtomicInteger(0);
    private static int frameEntityCount = 0;

    private InstanceBatchRenderer() {}

    // ── Init ──────────────────────────────────────────────────────────────────

    public static void initBuffers() {
        // Allocates once; later calls keep the existing buffer until shutdown nulls it.
        if (indirectBuffer != null) return;
        try {
            // A heap buffer in the machine's byte order, the order the GPU reads the command
            // integers in.
            indirectBuffer = java.nio.ByteBuffer
                    .allocate(MAX_CMDS * CMD_STRIDE)
                    .order(java.nio.ByteOrder.nativeOrder());
            LOGGER.info("[DorvevelEngine/Batch] Buffer ready: {} KB (heap)",
                        MAX_CMDS * CMD_STRIDE / 1024);
        } catch (OutOfMemoryError e) {
            // The buffer stays null, so writeIndirectCommand drops every command; a later
            // initBuffers call retries.
            LOGGER.error("[DorvevelEngine/Batch] Buffer alloc failed: {}", e.getMessage());
        }
    }

    // ── Frame lifecycle ───────────────────────────────────────────────────────

    public static void beginFrame() {
        // clear() only resets position and limit. Old command bytes remain and are overwritten as
        // cmdWriteIdx restarts at 0.
        if (indirectBuffer != null) indirectBuffer.clear();
        cmdWriteIdx = 0;
        // Lists are emptied but their class keys stay, so getQueuedClassCount counts every class
        // queued since start, not just this frame.
        QUEUE.values().forEach(List::clear);
        frameEntityCount = 0;
        frameDrawCalls.set(0);
        frameCmdCount.set(0);
        frameSwitchesSaved.set(0);
    }

    // ── MDI command writer ────────────────────────────────────────────────────

    /**
     * Write one indexed indirect draw command into indirectBuffer.
     * Layout:
     *   [0] count          (indexCount)
     *   [4] instanceCount
     *   [8] firstIndex
     *  [12] baseVertex
     *  [16] baseInstance
     *
     * Does nothing if the buffer is missing or full.
     */
    public static void writeIndirectCommand(int indexCount, int firstIndex,
                                            int vertexOffset, int instanceCount) {
        // Commands beyond the 4096th are dropped without any error.
        if (indirectBuffer == null || cmdWriteIdx >= MAX_CMDS) return;
        // Absolute putInt leaves the buffer position untouched. Command 3, for example, fills
        // bytes 60 to 79.
        int off = cmdWriteIdx * CMD_STRIDE;
        indirectBuffer.putInt(off,      indexCount);
        // Argument order differs from the layout: instanceCount, the last parameter, is stored at
        // offset 4.
        indirectBuffer.putInt(off + 4,  instanceCount);
        indirectBuffer.putInt(off + 8,  firstIndex);
        indirectBuffer.putInt(off + 12, vertexOffset);
        indirectBuffer.putInt(off + 16, cmdWriteIdx); // baseInstance = cmd index
        cmdWriteIdx++;
        frameCmdCount.incrementAndGet();
    }

    // ── Entity queue ──────────────────────────────────────────────────────────

    /**
     * Enqueue an entity into its class bucket.
     *
     * @return the size of the entity's class bucket after adding it (1-based).
     *         Returns 1 when feature is off or entity is null.
     */
    public static int enqueue(class_1297 entity) {
        if (!DorvevelEngineConfig.get().entityBatching) return 1;
        if (entity == null) return 1;
        Class<?> cls = entity.getClass();
        // Each new class gets a list with initial capacity 16, and the list is reused in later
        // frames.
        List<class_1297> list = QUEUE.computeIfAbsent(cls, k -> new ArrayList<>(16));
        list.add(entity);
        frameEntityCount++;
        // A return of 1 means this is the first entity of its class queued this frame.
        return list.size();
    }

    /** Return a stable per-class order key (0 if the class has not been queued). */
    public static int getRenderOrder(class_1297 entity) {
        if (!DorvevelEngineConfig.get().entityBatching || entity == null) return 0;
        List<class_1297> list = QUEUE.get(entity.getClass());
        // The key depends only on the class name, masked to 0–32767; it ignores queue position,
        // and distinct classes can share a key.
        if (list == null) return 0;
        // Derived from the class name hash
        return (entity.getClass().getName().hashCode() & 0x7FFF);
    }

    /**
     * Record stats for one completed class bucket: one draw call,
     * N-1 saved switches.
     */
    public static void onBatchComplete(Class<?> entityClass) {
        List<class_1297> list = QUEUE.get(entityClass);
        // A single-entity bucket records nothing. A bucket of 5 adds one draw call and 4 saved
        // switches.
        if (list != null && list.size() > 1) {
            // N entities coalesced → N-1 fewer draw calls
            frameSwitchesSaved.addAndGet(list.size() - 1);
            frameDrawCalls.incrementAndGet();
        }
    }

    // ── Frustum culling (CPU) ─────────────────────────────────────────────────

    /**
     * Sphere-vs-frustum clip. planes = [nx,ny,nz,d] * 6.
     * Returns false if entity should be culled; true when planes are missing.
     */
    public static boolean isSphereInFrustum(float[] planes,
                                            float cx, float cy, float cz, float r) {
        // Fewer than 24 floats (6 planes × 4) disables culling instead of indexing past the end.
        if (planes == null || planes.length < 24) return true;
        for (int i = 0; i < 6; i++) {
            int b = i * 4;
            float d = planes[b] * cx + planes[b+1] * cy + planes[b+2] * cz + planes[b+3];
            // Normals point inward. A centre more than r behind any plane is fully outside; r is
            // in world units only if the normals have unit length.
            if (d < -r) return false;
        }
        return true;
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public static java.nio.ByteBuffer getIndirectBuffer() { return indirectBuffer; }
    public static int getCmdCount()   { return cmdWriteIdx; }
    public static int getCmdStride()  { return CMD_STRIDE; }

    /**
     * Returns true when occlusion culling is enabled and its height map is ready.
     */
    public static boolean isGpuCullingActive() {
        return DorvevelEngineConfig.get().gpuOcclusionCulling
               && GpuOcclusionCuller.isReady();
    }

    public static int getFrameEntityCount()    { return frameEntityCount; }
    public static int getFrameBatchCount()     { return frameDrawCalls.get(); }
    public static int getFrameSwitchesSaved()  { return frameSwitchesSaved.get(); }
    public static int getQueuedClassCount()    { return QUEUE.size(); }
    public static int getMdiCmdCount()         { return frameCmdCount.get(); }

    // ── Shutdown ──────────────────────────────────────────────────────────────

    public static void shutdown() {
        // Dropping the reference lets a later initBuffers call allocate again.
        indirectBuffer = null;
        LOGGER.info("[DorvevelEngine/Batch] Shutdown.");
    }
}
