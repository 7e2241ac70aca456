package com.dorvevel.engine.vulkan;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandBufferInheritanceInfo;
import org.lwjgl.vulkan.VkDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a pool of **secondary Vulkan command buffers** for chunk terrain rendering.
 *
 * Each chunk records its draw calls into its own secondary command buffer.
 * These secondary buffers are then executed inside the primary command buffer once per frame.
 *
 * Key design goals:
 *  - Buffers are re-used across frames – they are only re-recorded when marked dirty.
 *  - Double-buffering: two primary command buffers, rotated every frame.
 *  - Dirty marking is unsynchronized and confined to the render thread.
 *
 * Usage:
 * <pre>
 *   VkCommandRecorder.beginFrame();
 *
 *   // For each chunk:
 *   VkCommandRecorder.recordChunkMesh(chunkKey, vbo, ibo, indexCount, vertexOffset, pushData, bufIndex);
 *
 *   VkCommandRecorder.executeChunkCommands();
 *   VkCommandRecorder.endFrame();
 * </pre>
 */
public final class VkCommandRecorder {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/cmdrec");

    /** Maximum number of secondary command buffers in the pool. */
    private static final int MAX_CMD_BUFS = 4096;

    /** Double-buffer count for primary command buffers. */
    private static final int FRAMES_IN_FLIGHT = 2;

    // ── Vulkan handles (LWJGL types) ──
    private static long         vkCommandPool   = VK10.VK_NULL_HANDLE;
    private static VkDevice     lwjglDevice     = null;

    /** Primary command buffers – one per frame-in-flight slot. */
    private static final long[] primaryCmdBufs  = new long[FRAMES_IN_FLIGHT];

    /**
     * Incremented before use in beginFrame, so the first frame records into slot 1, then 0, 1, and
     * so on.
     */
    private static int          currentFrame    = 0;

    // ── Secondary command buffer pool ──
    /** Written by the render thread; see javadoc on {@link #poolDirty}. */
    private static final long[]    poolBufs  = new long[MAX_CMD_BUFS];
    /**
     * True = buffer needs re-recording this frame.
     * NOT thread-safe: written only on the render thread.
     * {@link #markDirty(int)} / {@link #markAllDirty()} must only be called from RT.
     */
    private static final boolean[] poolDirty = new boolean[MAX_CMD_BUFS];
    /**
     * Counts allocated secondary buffers, not the highest slot used. executeChunkCommands and
     * markAllDirty scan only indices below it, so slots must be filled from 0 upward without gaps
     * to be executed.
     */
    private static int             poolUsed  = 0;

    // ── Per-frame statistics ──
    private static volatile int    recordedThisFrame = 0;
    private static volatile int    reusedThisFrame   = 0;

    // ── State ──
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private VkCommandRecorder() {}

    // =========================================================================
    //  Initialization
    // =========================================================================

    /**
     * Allocates the primary command buffers and prepares the secondary pool.
     * Only the first call has any effect.
     */
    public static void init() {
        // The flag is set even when the checks below bail out, so init is one-shot until
        // shutdown(). The per-frame methods therefore also test lwjglDevice, which stays null in
        // that case.
        if (initialized.getAndSet(true)) return;

        if (!VulkanInitializer.isVulkanAvailable()) {
            LOGGER.info("[DorvevelEngine/CmdRec] Vulkan unavailable — recorder disabled.");
            return;
        }

        lwjglDevice  = VulkanInitializer.getLwjglDevice();
        vkCommandPool = VulkanInitializer.getCommandPool();

        if (lwjglDevice == null || vkCommandPool == VK10.VK_NULL_HANDLE) {
            LOGGER.warn("[DorvevelEngine/CmdRec] Missing device or pool — recorder disabled.");
            return;
        }

        try {
            // On failure the primary handles stay VK_NULL_HANDLE, which makes beginFrame, endFrame
            // and executeChunkCommands return early.
            allocatePrimaryBuffers();
            LOGGER.info("[DorvevelEngine/CmdRec] Initialized. framesInFlight={} maxChunks={}",
                    FRAMES_IN_FLIGHT, MAX_CMD_BUFS);
        } catch (Throwable t) {
            LOGGER.error("[DorvevelEngine/CmdRec] Init failed: {}", t.getMessage());
        }
    }

    /** Frees all command buffers and shuts down the recorder. */
    public static void shutdown() {
        if (!initialized.get()) return;
        try {
            // Waits for the device to go idle before any buffer is freed.
            if (lwjglDevice != null) VK10.vkDeviceWaitIdle(lwjglDevice);

            // Free primary buffers
            freeCommandBuffers(primaryCmdBufs, FRAMES_IN_FLIGHT);

            // Free secondary pool
            if (poolUsed > 0) {
                freeCommandBuffers(poolBufs, poolUsed);
                poolUsed = 0;
            }

            // Reached only when nothing above threw; lets init() run again.
            initialized.set(false);
            LOGGER.info("[DorvevelEngine/CmdRec] Shutdown complete.");
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/CmdRec] Shutdown: {}", t.getMessage());
        }
    }

    // =========================================================================
    //  Per-frame lifecycle
    // =========================================================================

    /**
     * Called at the start of each frame.
     * Resets the recording state and rotates to the next primary buffer slot.
     */
    public static void beginFrame() {
        if (!initialized.get() || lwjglDevice == null) return;
        try {
            // Counters cover one frame only. Read them before the next beginFrame.
            recordedThisFrame = 0;
            reusedThisFrame   = 0;
            currentFrame      = (currentFrame + 1) % FRAMES_IN_FLIGHT;

            long cmdHandle = primaryCmdBufs[currentFrame];
            if (cmdHandle == VK10.VK_NULL_HANDLE) return;

            VkCommandBuffer cmd = new VkCommandBuffer(cmdHandle, lwjglDevice);
            VK10.vkResetCommandBuffer(cmd, 0);

            // Begin primary command buffer for one-time submission
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkCommandBufferBeginInfo bi = VkCommandBufferBeginInfo.calloc(stack)
                        .sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO)
                        .flags(VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
                VK10.vkBeginCommandBuffer(cmd, bi);
            }
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/CmdRec] beginFrame: {}", t.getMessage());
        }
    }

    /**
     * Records or re-records a chunk's draw commands into the secondary buffer at
     * position {@code bufIndex} in the pool.
     *
     * Only re-records if the buffer is marked dirty.
     *
     * <p><b>Thread safety:</b> Must be called from the render thread only.
     *
     * @param chunkKey      Chunk identifier (not used)
     * @param vboHandle     Vertex buffer handle (0 = no vertex buffer bound)
     * @param iboHandle     Index buffer handle (0 = no index buffer bound)
     * @param indexCount    Number of indices to draw
     * @param vertexOffset  Byte offset into the vertex buffer
     * @param pushData      Push constant data (not used)
     * @param bufIndex      Pool slot index (0..MAX_CMD_BUFS-1)
     * @return true if the slot was recorded or its existing recording is reused
     */
    public static boolean recordChunkMesh(long chunkKey, long vboHandle, long iboHandle,
                                          int indexCount, long vertexOffset,
                                          byte[] pushData, int bufIndex) {
        if (!initialized.get() || lwjglDevice == null) return false;
        // Range and count are checked before allocating, so a rejected call never consumes a pool
        // buffer.
        if (bufIndex < 0 || bufIndex >= MAX_CMD_BUFS) return false;
        if (indexCount <= 0) return false;

        // Allocate secondary buffer if not yet created
        if (poolBufs[bufIndex] == VK10.VK_NULL_HANDLE) {
            long h = allocateSecondaryBuffer();
            if (h == VK10.VK_NULL_HANDLE) return false;
            poolBufs[bufIndex]  = h;
            // A fresh buffer has no contents yet, so it is forced dirty and recorded in this same
            // call.
            poolDirty[bufIndex] = true;
        }

        // A clean slot is returned as is. Changed handles, counts or offsets passed here are
        // ignored until markDirty(bufIndex) is called.
        if (!poolDirty[bufIndex]) {
            reusedThisFrame++;
            return true; // Reuse existing recording
        }

        VkCommandBuffer cmd = new VkCommandBuffer(poolBufs[bufIndex], lwjglDevice);
        try {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Begin secondary buffer
                VkCommandBufferInheritanceInfo inh = VkCommandBufferInheritanceInfo.calloc(stack)
                        .sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_INHERITANCE_INFO)
                        .renderPass(VK10.VK_NULL_HANDLE)
                        .subpass(0)
                        .framebuffer(VK10.VK_NULL_HANDLE);

                VkCommandBufferBeginInfo bi = VkCommandBufferBeginInfo.calloc(stack)
                        .sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO)
                        .flags(VK10.VK_COMMAND_BUFFER_USAGE_RENDER_PASS_CONTINUE_BIT | VK10.VK_COMMAND_BUFFER_USAGE_SIMULTANEOUS_USE_BIT)
                        .pInheritanceInfo(inh);

                int res = VK10.vkBeginCommandBuffer(cmd, bi);
                // On failure the slot stays dirty. It is retried next frame and skipped by
                // executeChunkCommands meanwhile.
                if (res != 0) {
                    LOGGER.warn("[DorvevelEngine/CmdRec] vkBeginCommandBuffer: {}", res);
                    return false;
                }

                // Bind vertex buffer
                if (vboHandle != 0) {
                    LongBuffer vbuf = stack.longs(vboHandle);
                    LongBuffer offs = stack.longs(vertexOffset);
                    VK10.vkCmdBindVertexBuffers(cmd, 0, vbuf, offs);
                }

                // Bind index buffer if used
                if (iboHandle != 0) {
                    // Indices must be 32-bit and start at offset 0 of the index buffer.
                    VK10.vkCmdBindIndexBuffer(cmd, iboHandle, 0,
                            VK10.VK_INDEX_TYPE_UINT32);
                }

                // Draw
                VK10.vkCmdDrawIndexed(cmd, indexCount, 1, 0, 0, 0);

                res = VK10.vkEndCommandBuffer(cmd);
                if (res != 0) {
                    LOGGER.warn("[DorvevelEngine/CmdRec] vkEndCommandBuffer: {}", res);
                    return false;
                }

                // Cleared only after a successful end, so a slot marked clean always holds a
                // complete recording.
                poolDirty[bufIndex] = false;
                recordedThisFrame++;
                return true;
            }
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/CmdRec] recordChunkMesh[{}]: {}", bufIndex, t.getMessage());
            return false;
        }
    }

    /**
     * Flush the current frame: execute all recorded secondary buffers inside the primary one.
     * Must be called once per frame between {@link #beginFrame()} and {@link #endFrame()}.
     *
     * <p><b>Thread safety:</b> Must be called from the render thread only.
     */
    public static void executeChunkCommands() {
        if (!initialized.get() || lwjglDevice == null || poolUsed == 0) return;

        long primaryHandle = primaryCmdBufs[currentFrame];
        if (primaryHandle == VK10.VK_NULL_HANDLE) return;

        try {
            // Collect allocated secondary handles that are not dirty
            List<Long> ready = new ArrayList<>(poolUsed);
            for (int i = 0; i < poolUsed; i++) {
                // Dirty slots are left out because their recording is missing or incomplete, so
                // that chunk is simply not drawn this frame.
                if (poolBufs[i] != VK10.VK_NULL_HANDLE && !poolDirty[i]) {
                    ready.add(poolBufs[i]);
                }
            }
            // Vulkan requires at least one buffer in vkCmdExecuteCommands.
            if (ready.isEmpty()) return;

            // Off-heap and sized to the ready count, up to 4096 pointers. It must be freed after
            // the call.
            PointerBuffer pb = MemoryUtil.memAllocPointer(ready.size());
            for (long h : ready) pb.put(h);
            pb.flip();

            VK10.vkCmdExecuteCommands(
                    new VkCommandBuffer(primaryHandle, lwjglDevice), pb);
            MemoryUtil.memFree(pb);
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/CmdRec] executeChunkCommands: {}", t.getMessage());
        }
    }

    /**
     * Ends recording into the current primary command buffer.
     * Called once per frame after {@link #executeChunkCommands()}.
     *
     * <p><b>Thread safety:</b> Must be called from the render thread only.
     */
    public static void endFrame() {
        if (!initialized.get() || lwjglDevice == null) return;
        long cmdHandle = primaryCmdBufs[currentFrame];
        if (cmdHandle == VK10.VK_NULL_HANDLE) return;
        try {
            // Ends the primary buffer even when executeChunkCommands added nothing.
            VK10.vkEndCommandBuffer(new VkCommandBuffer(cmdHandle, lwjglDevice));
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/CmdRec] endFrame: {}", t.getMessage());
        }
    }

    /**
     * Marks a pool slot as dirty so it gets re-recorded on the next frame.
     * Call this when a chunk's mesh changes.
     *
     * <p><b>Thread safety:</b> Must be called from the render thread only.
     * The {@code poolDirty[]} array is accessed without synchronization on the
     * assumption that all recording activity is confined to the render thread.
     */
    public static void markDirty(int bufIndex) {
        // Accepts any in-range slot, not only allocated ones. Allocation marks a slot dirty
        // anyway, so marking an unallocated slot changes nothing.
        if (bufIndex >= 0 && bufIndex < MAX_CMD_BUFS) {
            poolDirty[bufIndex] = true;
        }
    }

    /**
     * Marks all pool slots as dirty — triggers a full re-record next frame.
     *
     * <p><b>Thread safety:</b> Must be called from the render thread only.
     */
    public static void markAllDirty() {
        for (int i = 0; i < poolUsed; i++) poolDirty[i] = true;
    }

    // =========================================================================
    //  Internal helpers
    // =========================================================================

    private static void allocatePrimaryBuffers() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandBufferAllocateInfo ai = VkCommandBufferAllocateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO)
                    .commandPool(vkCommandPool)
                    .level(VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY)
                    .commandBufferCount(FRAMES_IN_FLIGHT);

            PointerBuffer pBufs = stack.mallocPointer(FRAMES_IN_FLIGHT);
            int res = VK10.vkAllocateCommandBuffers(lwjglDevice, ai, pBufs);
            // Thrown to init(), which logs it. primaryCmdBufs is left untouched.
            if (res != 0) throw new RuntimeException("vkAllocateCommandBuffers(primary): " + res);

            for (int i = 0; i < FRAMES_IN_FLIGHT; i++) {
                primaryCmdBufs[i] = pBufs.get(i);
            }
            LOGGER.info("[DorvevelEngine/CmdRec] Primary command buffers allocated ({}).",
                    FRAMES_IN_FLIGHT);
        }
    }

    private static long allocateSecondaryBuffer() {
        // A full pool makes recordChunkMesh return false for every slot not yet allocated.
        if (poolUsed >= MAX_CMD_BUFS) {
            LOGGER.warn("[DorvevelEngine/CmdRec] Pool full!");
            return VK10.VK_NULL_HANDLE;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandBufferAllocateInfo ai = VkCommandBufferAllocateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO)
                    .commandPool(vkCommandPool)
                    .level(VK10.VK_COMMAND_BUFFER_LEVEL_SECONDARY)
                    .commandBufferCount(1);

            PointerBuffer pBuf = stack.mallocPointer(1);
            int res = VK10.vkAllocateCommandBuffers(lwjglDevice, ai, pBuf);
            if (res != 0) return VK10.VK_NULL_HANDLE;
            // Incremented only after a successful allocation.
            poolUsed++;
            return pBuf.get(0);
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/CmdRec] allocateSecondary: {}", t.getMessage());
            return VK10.VK_NULL_HANDLE;
        }
    }

    private static void freeCommandBuffers(long[] bufs, int count) {
        if (lwjglDevice == null || vkCommandPool == VK10.VK_NULL_HANDLE) return;
        try {
            PointerBuffer pb = MemoryUtil.memAllocPointer(count);
            int n = 0;
            for (int i = 0; i < count; i++) {
                // Null handles are skipped and each freed entry is nulled, so a second call never
                // frees a handle twice.
                if (bufs[i] != VK10.VK_NULL_HANDLE) {
                    pb.put(bufs[i]);
                    n++;
                    bufs[i] = VK10.VK_NULL_HANDLE;
                }
            }
            if (n > 0) {
                // After the puts, position equals n. limit(n).rewind() exposes exactly the n
                // collected handles, which can be fewer than count.
                pb.limit(n).rewind();
                VK10.vkFreeCommandBuffers(lwjglDevice, vkCommandPool, pb);
            }
            MemoryUtil.memFree(pb);
        } catch (Throwable t) {
            LOGGER.warn("[DorvevelEngine/CmdRec] freeCommandBuffers: {}", t.getMessage());
        }
    }

    // ── Accessors ──

    public static boolean isInitialized()   { return initialized.get(); }
    public static int     getPoolUsed()       { return poolUsed; }
    public static int     getRecordedCount()  { return recordedThisFrame; }
    public static int     getReusedCount()    { return reusedThisFrame; }
    public static int     getCurrentFrame()   { return currentFrame; }
    public static long    getPrimaryCmd()     { return primaryCmdBufs[currentFrame]; }
}
