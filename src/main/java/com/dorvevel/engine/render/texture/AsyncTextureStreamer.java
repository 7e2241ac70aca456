package com.dorvevel.engine.render.texture;

import com.dorvevel.engine.util.GpuTier;
import com.dorvevel.engine.vulkan.VulkanInitializer;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkBufferImageCopy;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.lwjgl.vulkan.VkImageBlit;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSamplerCreateInfo;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.vulkan.VK10.*;

/**
 * AsyncTextureStreamer
 *
 * Uploads map tile textures to the GPU without blocking the render thread.
 *
 * VULKAN PATH (when Vulkan is available):
 *   1. CPU → staging VkBuffer (HOST_VISIBLE | HOST_COHERENT)
 *   2. vkCmdCopyBufferToImage into a device-local VkImage
 *   3. Layout barrier: TRANSFER_DST → SHADER_READ_ONLY_OPTIMAL
 *   4. Submission is signalled by a VkFence; no device-wide wait.
 *   5. A shared VkSampler is created with hardware anisotropy (capped by the
 *      device limit) and trilinear filtering.
 *
 * Without Vulkan, enqueueUpload() simply runs the callback immediately.
 *
 * DEVICE LIMIT NOTE:
 *   The maximum texture dimension is taken from VkPhysicalDeviceLimits;
 *   larger requests are clamped to it.
 *
 * USAGE:
 *   AsyncTextureStreamer streamer = AsyncTextureStreamer.init();
 *
 *   // From any thread:
 *   streamer.enqueueUpload(tileId, pixels, width, height, mipLevels, callback);
 *
 *   // From the render thread each frame:
 *   streamer.drainCompletedUploads();  // fires callbacks for finished uploads
 *
 *   // On shutdown:
 *   streamer.shutdown();
 */
public final class AsyncTextureStreamer {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/astream");
    private static volatile AsyncTextureStreamer INSTANCE = null;
    public static AsyncTextureStreamer get() { return INSTANCE; }
    public static AsyncTextureStreamer init() {
        if (INSTANCE != null) INSTANCE.shutdown();
        INSTANCE = new AsyncTextureStreamer();
        INSTANCE.start();
        return INSTANCE;
    }

    private final VkDevice                 device;
    private final VkPhysicalDevice         physDevice;
    private final long                     graphicsQueue;
    private final long                     commandPool;   // main CB pool (from VulkanInitializer)

    // ── Device limits (queried once at init) ──────────────────────────────────
    private final int   maxImageDimension;
    private final float maxAnisotropy;       // hardware cap — never request more than this

    // ── Shared sampler (all map tiles use same filter settings) ───────────────
    private long vkSampler = 0;

    /**
     * Fixed once, when the class loads, from GpuTier.isMobile().
     */
    private static final int  STAGING_POOL_SIZE = GpuTier.isMobile() ? 8 : 16;
    /**
     * 4 × 1024 × 1024 = 4,194,304 bytes, the size of one 1024×1024 RGBA8 image.
     */
    private static final int  STAGING_BUF_BYTES = 4 * 1024 * 1024; // 4 MB per buffer
    private final StagingPool stagingPool;

    /**
     * Bounded to 256 requests. When it is full, offer() fails and enqueueUpload runs the callback
     * at once instead of blocking the caller.
     */
    private final LinkedBlockingQueue<UploadRequest>   uploadQueue = new LinkedBlockingQueue<>(256);
    /**
     * ConcurrentLinkedDeque because the transfer thread appends while the render thread iterates
     * and removes. Its iterator is weakly consistent, so removing entries inside the for-each in
     * drainCompletedUploads() does not throw ConcurrentModificationException.
     */
    private final ConcurrentLinkedDeque<PendingUpload> pendingDrain = new ConcurrentLinkedDeque<>();

    private final ExecutorService transferThread;

    private final AtomicBoolean running    = new AtomicBoolean(false);
    private final AtomicInteger queued     = new AtomicInteger(0);
    private final AtomicInteger completed  = new AtomicInteger(0);
    private final AtomicLong    bytesXfer  = new AtomicLong(0);

    private final boolean vulkanActive;

    private long transferCmdPool = 0; // pool for the per-upload transfer command buffers

    private AsyncTextureStreamer() {
        this.device         = VulkanInitializer.getLwjglDevice();
        this.physDevice     = VulkanInitializer.getLwjglPhysDevice();
        this.graphicsQueue  = VulkanInitializer.getGraphicsQueue();
        this.commandPool    = VulkanInitializer.getCommandPool();
        // All four conditions must hold. When any is false, no Vulkan call is made and every
        // upload completes immediately.
        this.vulkanActive   = VulkanInitializer.isVulkanAvailable()
            && device     != null
            && physDevice != null
            && graphicsQueue != 0L;

        // Used only without Vulkan. An anisotropy limit of 1.0 means the sampler would leave
        // anisotropy disabled.
        int   maxDim   = 4096;   // fallback when Vulkan is unavailable
        float maxAF    = 1.0f;

        if (vulkanActive) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkPhysicalDeviceProperties props = VkPhysicalDeviceProperties.calloc(stack);
                VK10.vkGetPhysicalDeviceProperties(physDevice, props);
                maxDim = props.limits().maxImageDimension2D();
                maxAF  = props.limits().maxSamplerAnisotropy();
                LOG.info("[DorvevelEngine/AStream] maxImageDimension2D={} maxSamplerAnisotropy={}",
                    maxDim, maxAF);
            }
        }
        this.maxImageDimension = maxDim;
        this.maxAnisotropy     = maxAF;

        this.stagingPool = new StagingPool(STAGING_POOL_SIZE, STAGING_BUF_BYTES);

        // Either handle may stay 0 if creation fails. With no transfer pool, processUpload fires
        // callbacks without uploading.
        if (vulkanActive) {
            transferCmdPool = createCommandPool();
        }
        if (vulkanActive) {
            vkSampler = createSampler(); // af + trilinear
        }

        // A single thread means processUpload calls never overlap. It also means transferCmdPool
        // is only allocated from on one thread; the drain frees into it under the same lock, as
        // a pool requires. The thread is a daemon so it does not keep the JVM alive, and it runs
        // below normal priority.
        this.transferThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "cloudeengine-tex-transfer");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
    }

    private void start() {
        if (!vulkanActive) {
            LOG.info("[DorvevelEngine/AStream] Vulkan unavailable — GL path only.");
            return;
        }
        running.set(true);
        transferThread.submit(this::transferLoop);
        LOG.info("[DorvevelEngine/AStream] Transfer thread started. Pool={} bufs × {} KB each",
            STAGING_POOL_SIZE, STAGING_BUF_BYTES / 1024);
    }

    // =========================================================================
    // UPLOAD API (called from tile download threads)
    // =========================================================================

    /**
     * Enqueues a texture upload.
     *
     * Safe to call from ANY thread including the tile-download background threads.
     * The callback runs from drainCompletedUploads() once the GPU copy has signalled
     * complete, or immediately if the upload cannot be queued.
     *
     * @param tileId        Unique identifier for logging
     * @param pixels        RGBA8 data (width × height × 4)
     * @param width         Image width — clamped to getMaxImageDimension()
     * @param height        Image height — clamped to getMaxImageDimension()
     * @param mipLevels     Number of mip levels (&lt;= 0 = full chain computed from size)
     * @param callback      Invoked after upload completes; may be null
     */
    public void enqueueUpload(
            String      tileId,
            ByteBuffer  pixels,
            int         width,
            int         height,
            int         mipLevels,
            Runnable    callback)
    {
        // This branch also covers uploads after shutdown(). The callback then runs on the caller's
        // thread, not the render thread.
        if (!vulkanActive || !running.get()) {
            // No Vulkan transfer: fire callback immediately.
            if (callback != null) callback.run();
            return;
        }

        // Clamp dimensions to device limit
        int safeW = Math.min(width,  maxImageDimension);
        // Each axis is clamped on its own. For example, 8192×512 with a limit of 4096 becomes
        // 4096×512. Only the size changes; the pixel bytes are copied as they are.
        int safeH = Math.min(height, maxImageDimension);
        if (safeW != width || safeH != height)
            LOG.warn("[DorvevelEngine/AStream] '{}' clamped {}x{} → {}x{} (maxImageDimension2D={})",
                tileId, width, height, safeW, safeH, maxImageDimension);

        // For mipLevels <= 0, the level count comes from the clamped size. For example, 1024×512
        // gives 11 levels.
        int autoMips = (mipLevels > 0) ? mipLevels : computeMipLevels(safeW, safeH);

        // Copy pixel data into a natively allocated buffer so the caller's buffer can be freed.
        int byteCount = safeW * safeH * 4;
        ByteBuffer copy = MemoryUtil.memAlloc(byteCount);
        // rewind() moves the caller's buffer position to 0, so whatever position the caller had
        // set is ignored and changed. If the input is shorter than byteCount, only the available
        // bytes are copied.
        pixels.rewind();
        int available = Math.min(pixels.remaining(), byteCount);
        ByteBuffer slice = pixels.slice();
        slice.limit(available);
        copy.put(slice);
        // processUpload reads from position 0. The limit stays at byteCount.
        copy.rewind();

        UploadRequest req = new UploadRequest(tileId, copy, safeW, safeH, autoMips, callback);
        // offer() never blocks. On success, ownership of copy passes to the transfer thread, and
        // processUpload frees it on every path it returns from.
        boolean offered = uploadQueue.offer(req);
        if (offered) {
            queued.incrementAndGet();
        } else {
            LOG.warn("[DorvevelEngine/AStream] Queue full — '{}' uploaded synchronously", tileId);
            MemoryUtil.memFree(copy);
            if (callback != null) callback.run();
        }
    }

    // =========================================================================
    // DRAIN API (call from render thread each frame)
    // =========================================================================

    /**
     * Polls all pending uploads for completion; for each finished one the command buffer is
     * freed, the fence is destroyed, its staging slot is released, its callback is fired and
     * its image is destroyed.
     */
    public void drainCompletedUploads() {
        if (!vulkanActive) return;

        int drained = 0;
        for (PendingUpload up : pendingDrain) {
            if (up.isSignalled(device)) {
                // remove(Object) compares with equals. PendingUpload does not override equals, so
                // this removes exactly this entry.
                pendingDrain.remove(up);
                // The transfer thread allocates and records from the same pool, so the free
                // holds the lock allocTransferCommandBuffer and recordTransferCommands hold.
                synchronized (this) {
                    if (transferCmdPool != 0)
                        vkFreeCommandBuffers(device, transferCmdPool, new VkCommandBuffer(up.cmdBuf, device));
                }
                // This finalize takes two parameters, so it overloads Object.finalize() rather
                // than overriding it. The garbage collector never calls it; only this drain loop
                // does.
                up.finalize(device, stagingPool);
                completed.incrementAndGet();
                drained++;
            }
        }
        if (drained > 0)
            LOG.debug("[DorvevelEngine/AStream] Drained {} completed uploads this frame", drained);
    }

    /**
     * Blocks until all pending uploads complete, or up to 5 seconds.
     */
    public void flush() {
        if (!vulkanActive) return;
        long deadline = System.currentTimeMillis() + 5_000;
        while (!pendingDrain.isEmpty() && System.currentTimeMillis() < deadline) {
            drainCompletedUploads();
            if (!pendingDrain.isEmpty()) {
                try { Thread.sleep(1); } catch (InterruptedException ignored) {}
            }
        }
        if (!pendingDrain.isEmpty())
            LOG.warn("[DorvevelEngine/AStream] flush() timed out with {} uploads still pending",
                pendingDrain.size());
    }

    // =========================================================================
    // CLEANUP
    // =========================================================================

    public void purge() {
        // flush() runs first so uploads whose fences signal within 5 s release their slots before
        // the staging buffers and transfer pool are destroyed.
        flush();
        // Discarded requests never reach processUpload, so their callbacks do not run.
        uploadQueue.clear();
        stagingPool.destroyAll(device);
        // Zeroing each handle after destroying it keeps purge() repeatable. The reload handler
        // purges the old instance, and init() then shuts it down, which purges again.
        if (vkSampler != 0 && device != null) {
            VK10.vkDestroySampler(device, vkSampler, null);
            vkSampler = 0;
        }
        if (transferCmdPool != 0 && device != null) {
            VK10.vkDestroyCommandPool(device, transferCmdPool, null);
            transferCmdPool = 0;
        }
        LOG.info("[DorvevelEngine/AStream] Purged. uploaded={} bytes={}",
            completed.get(), bytesXfer.get());
    }

    public void shutdown() {
        // running goes false before the interrupt, so transferLoop exits on its next check instead
        // of polling again.
        running.set(false);
        transferThread.shutdownNow();
        // purge() destroys what an upload in progress uses, so the transfer thread ends first.
        try { transferThread.awaitTermination(5, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        purge();
        // Clear INSTANCE only if it still points here, so shutting down an instance that init()
        // already replaced leaves the newer one registered.
        if (INSTANCE == this) INSTANCE = null;
    }

    // =========================================================================
    // TRANSFER LOOP (runs on dedicated background thread)
    // =========================================================================

    private void transferLoop() {
        LOG.info("[DorvevelEngine/AStream] Transfer loop started.");
        while (running.get()) {
            try {
                // Block for up to 50ms waiting for the next request.
                UploadRequest req = uploadQueue.poll(50, TimeUnit.MILLISECONDS);
                if (req == null) continue;

                processUpload(req);

            } catch (InterruptedException ignored) {
                // Restores the interrupt flag. After shutdown() running is already false, so the
                // loop ends at the while check.
                Thread.currentThread().interrupt();
            } catch (Throwable t) {
                // Throwable is caught so that one failing upload does not end the transfer thread.
                // A request that throws here gets no callback from this loop.
                LOG.error("[DorvevelEngine/AStream] Transfer error: {}", t.getMessage(), t);
            }
        }
        LOG.info("[DorvevelEngine/AStream] Transfer loop ended.");
    }

    private void processUpload(UploadRequest req) {
        if (transferCmdPool == 0 || device == null) {
            // No transfer pool: fire callback immediately.
            MemoryUtil.memFree(req.pixels);
            if (req.callback != null) req.callback.run();
            return;
        }

        // ── STEP 1: Create device-local VkImage ──────────────────────────────
        long[] imageAndMemory = createDeviceLocalImage(req.width, req.height, req.mipLevels);
        if (imageAndMemory == null) {
            LOG.warn("[DorvevelEngine/AStream] Failed to create VkImage for '{}'", req.tileId);
            MemoryUtil.memFree(req.pixels);
            if (req.callback != null) req.callback.run();
            return;
        }
        long vkImage  = imageAndMemory[0];
        long vkMemory = imageAndMemory[1];

        // ── STEP 2: Copy pixels → staging VkBuffer ───────────────────────────
        int byteCount = req.width * req.height * 4;
        StagingSlot slot = stagingPool.acquire(device, byteCount);
        if (slot == null) {
            LOG.warn("[DorvevelEngine/AStream] No staging slot for '{}' — skipping", req.tileId);
            MemoryUtil.memFree(req.pixels);
            vkFreeMemory(device, vkMemory, null);
            VK10.vkDestroyImage(device, vkImage, null);
            if (req.callback != null) req.callback.run();
            return;
        }

        req.pixels.rewind();
        ByteBuffer mapped = slot.mappedMemory;
        // clear() resets position to 0 and limit to capacity, so the copy starts at the beginning
        // of the mapped range.
        mapped.clear();
        mapped.put(req.pixels.slice().limit(Math.min(req.pixels.remaining(), byteCount)));
        mapped.rewind();
        // The pixel data now lives in the staging slot, so the native copy is freed here.
        // req.pixels must not be read after this line.
        MemoryUtil.memFree(req.pixels);
        // Counts width × height × 4, even when the caller supplied fewer bytes.
        bytesXfer.addAndGet(byteCount);

        // ── STEP 3: Record transfer commands ─────────────────────────────────
        long cmdBuf = allocTransferCommandBuffer();
        // No commands were recorded, so the slot is not referenced by the GPU and can be released
        // at once.
        if (cmdBuf == 0) {
            stagingPool.release(device, slot);
            vkFreeMemory(device, vkMemory, null);
            VK10.vkDestroyImage(device, vkImage, null);
            if (req.callback != null) req.callback.run();
            return;
        }

        recordTransferCommands(cmdBuf, slot.vkBuffer, vkImage, req.width, req.height, req.mipLevels);

        // ── STEP 4: Submit with VkFence (NO vkDeviceWaitIdle) ────────────────
        long fence = submitTransfer(cmdBuf);
        // The submit did not happen, so the slot can be released immediately.
        if (fence == 0) {
            stagingPool.release(device, slot);
            vkFreeMemory(device, vkMemory, null);
            VK10.vkDestroyImage(device, vkImage, null);
            if (req.callback != null) req.callback.run();
            return;
        }

        // ── STEP 5: Hand off to drainCompletedUploads() until the fence signals ─
        PendingUpload pending = new PendingUpload(
            req.tileId, vkImage, vkMemory, slot, fence, cmdBuf, req.callback);
        // From here on, drainCompletedUploads() on the render thread releases the slot and runs
        // the callback.
        pendingDrain.addLast(pending);
    }

    // =========================================================================
    // VULKAN HELPERS
    // =========================================================================

    /**
     * Creates the shared VkSampler used by all tile textures.
     *
     *   - anisotropyEnable only if the device supports at least 2×,
     *     maxAnisotropy = min(16, maxAnisotropy)
     *   - mipmapMode = VK_SAMPLER_MIPMAP_MODE_LINEAR (trilinear blend between mip levels)
     *   - magFilter / minFilter = VK_FILTER_LINEAR
     */
    public long createSampler() {
        if (device == null) return 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // For example, a limit of 8 gives 8× and a limit of 32 gives 16×. A limit below 2
            // leaves anisotropy disabled.
            float af = Math.min(16.0f, maxAnisotropy); // AF cap set at 16×
            boolean afEnabled = maxAnisotropy >= 2.0f;

            VkSamplerCreateInfo sci = VkSamplerCreateInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_SAMPLER_CREATE_INFO)
                .magFilter(VK_FILTER_LINEAR)
                .minFilter(VK_FILTER_LINEAR)
                .mipmapMode(VK_SAMPLER_MIPMAP_MODE_LINEAR) // trilinear blending
                .addressModeU(VK_SAMPLER_ADDRESS_MODE_REPEAT)
                .addressModeV(VK_SAMPLER_ADDRESS_MODE_REPEAT)
                .addressModeW(VK_SAMPLER_ADDRESS_MODE_REPEAT)
                .mipLodBias(0.0f)
                .anisotropyEnable(afEnabled)           // only when device supports ≥ 2×
                .maxAnisotropy(af)                     // capped by maxSamplerAnisotropy
                .compareEnable(false)
                .compareOp(VK_COMPARE_OP_ALWAYS)
                .minLod(0.0f)
                .maxLod(1000.0f)                       // allow all mip levels
                .borderColor(VK_BORDER_COLOR_INT_OPAQUE_BLACK)
                .unnormalizedCoordinates(false);

            LongBuffer pSampler = stack.mallocLong(1);
            int res = vkCreateSampler(device, sci, null, pSampler);
            if (res != VK_SUCCESS) {
                LOG.error("[DorvevelEngine/AStream] vkCreateSampler failed: {}", res);
                return 0;
            }
            long s = pSampler.get(0);
            LOG.info("[DorvevelEngine/AStream] Sampler created: af={}x (cap={}x) trilinear=true",
                (int)af, (int)maxAnisotropy);
            return s;
        }
    }

    /**
     * Creates a VkImage with VK_IMAGE_TILING_OPTIMAL in VK_IMAGE_LAYOUT_UNDEFINED,
     * backed by VK_MEMORY_PROPERTY_DEVICE_LOCAL memory, in sRGB RGBA8 format.
     *
     * @return long[]{ vkImage, vkMemory }, or null on failure.
     */
    private long[] createDeviceLocalImage(int width, int height, int mipLevels) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkImageCreateInfo ici = VkImageCreateInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO)
                .imageType(VK_IMAGE_TYPE_2D)
                .format(VK_FORMAT_R8G8B8A8_SRGB)
                .mipLevels(mipLevels)
                .arrayLayers(1)
                .samples(VK_SAMPLE_COUNT_1_BIT)
                .tiling(VK_IMAGE_TILING_OPTIMAL)
                .usage(VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT | VK_IMAGE_USAGE_SAMPLED_BIT)
                .sharingMode(VK_SHARING_MODE_EXCLUSIVE)
                .initialLayout(VK_IMAGE_LAYOUT_UNDEFINED);
            ici.extent().width(width).height(height).depth(1);

            LongBuffer pImage = stack.mallocLong(1);
            if (vkCreateImage(device, ici, null, pImage) != VK_SUCCESS) return null;
            long image = pImage.get(0);

            // Allocate device-local memory.
            VkMemoryRequirements memReq = VkMemoryRequirements.calloc(stack);
            vkGetImageMemoryRequirements(device, image, memReq);
            int memType = findMemoryType(stack, memReq.memoryTypeBits(),
                VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
            if (memType < 0) {
                VK10.vkDestroyImage(device, image, null);
                return null;
            }

            VkMemoryAllocateInfo mai = VkMemoryAllocateInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO)
                .allocationSize(memReq.size())
                .memoryTypeIndex(memType);

            LongBuffer pMem = stack.mallocLong(1);
            if (vkAllocateMemory(device, mai, null, pMem) != VK_SUCCESS) {
                VK10.vkDestroyImage(device, image, null);
                return null;
            }
            long memory = pMem.get(0);
            vkBindImageMemory(device, image, memory, 0);
            return new long[]{ image, memory };
        }
    }

    /**
     * Records layout barrier + buffer-to-image copy + a blit into each further mip level +
     * post-transfer barriers into cmdBuf.
     */
    private synchronized void recordTransferCommands(
            long cmdBuf, long stagingBuffer, long dstImage,
            int width, int height, int mipLevels)
    {
        VkCommandBuffer cb = new VkCommandBuffer(cmdBuf, device);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // vkBeginCommandBuffer — ONE_TIME_SUBMIT
            VkCommandBufferBeginInfo begin = VkCommandBufferBeginInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO)
                .flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
            vkBeginCommandBuffer(cb, begin);

            // BARRIER 1: UNDEFINED → TRANSFER_DST_OPTIMAL
            imageBarrier(stack, cb, dstImage,
                0,                           VK_ACCESS_TRANSFER_WRITE_BIT,
                VK_IMAGE_LAYOUT_UNDEFINED,   VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT,
                0, VK_REMAINING_MIP_LEVELS);

            // vkCmdCopyBufferToImage — ASYNC DMA, no CPU wait
            VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack);
            // Row length and image height of 0 mean tightly packed rows of width × 4 bytes.
            region.get(0)
                .bufferOffset(0)
                .bufferRowLength(0)       // 0 = tightly packed
                .bufferImageHeight(0);
            region.get(0).imageOffset(o -> o.set(0, 0, 0))
                         .imageExtent(e -> e.set(width, height, 1));
            // Only mip level 0 receives data from this copy.
            region.get(0).imageSubresource()
                .aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
                .mipLevel(0).baseArrayLayer(0).layerCount(1);

            vkCmdCopyBufferToImage(cb, stagingBuffer, dstImage,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, region);

            // Each further level is blitted from the one above it, which then goes to
            // SHADER_READ_ONLY_OPTIMAL.
            VkImageBlit.Buffer blit = VkImageBlit.calloc(1, stack);
            for (int level = 1; level < mipLevels; level++) {
                imageBarrier(stack, cb, dstImage,
                    VK_ACCESS_TRANSFER_WRITE_BIT, VK_ACCESS_TRANSFER_READ_BIT,
                    VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                    VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_TRANSFER_BIT,
                    level - 1, 1);
                blit.get(0).srcSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).mipLevel(level - 1).layerCount(1);
                blit.get(0).srcOffsets(1).set(Math.max(1, width >> (level - 1)), Math.max(1, height >> (level - 1)), 1);
                blit.get(0).dstSubresource().aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).mipLevel(level).layerCount(1);
                blit.get(0).dstOffsets(1).set(Math.max(1, width >> level), Math.max(1, height >> level), 1);
                vkCmdBlitImage(cb, dstImage, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                    dstImage, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, blit, VK_FILTER_LINEAR);
                imageBarrier(stack, cb, dstImage,
                    VK_ACCESS_TRANSFER_READ_BIT, VK_ACCESS_SHADER_READ_BIT,
                    VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL,
                    VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
                    level - 1, 1);
            }

            // BARRIER 2: TRANSFER_DST → SHADER_READ_ONLY_OPTIMAL (the last level)
            imageBarrier(stack, cb, dstImage,
                VK_ACCESS_TRANSFER_WRITE_BIT, VK_ACCESS_SHADER_READ_BIT,
                VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL,
                VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT,
                mipLevels - 1, 1);

            vkEndCommandBuffer(cb);
        }
    }

    /**
     * Submits cmdBuf on the graphics queue (transfer ops allowed on any queue
     * that exposes VK_QUEUE_TRANSFER_BIT).
     *
     * @return VkFence handle, or 0 on failure.
     */
    private long submitTransfer(long cmdBuf) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // No flags are set, so the fence starts unsignalled. vkGetFenceStatus reports
            // VK_NOT_READY until this submission finishes on the GPU.
            VkFenceCreateInfo fci = VkFenceCreateInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_FENCE_CREATE_INFO);
            LongBuffer pFence = stack.mallocLong(1);
            if (vkCreateFence(device, fci, null, pFence) != VK_SUCCESS) return 0;
            long fence = pFence.get(0);

            VkCommandBuffer cb = new VkCommandBuffer(cmdBuf, device);
            VkSubmitInfo si = VkSubmitInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_SUBMIT_INFO)
                .pCommandBuffers(stack.pointers(cb));

            // Serialize queue submissions made through this class.
            synchronized (AsyncTextureStreamer.class) {
                VkQueue q = new VkQueue(graphicsQueue, device);
                int res = vkQueueSubmit(q, si, fence);
                if (res != VK_SUCCESS) {
                    // The fence is destroyed on failure so its handle does not outlive the failed
                    // submit. The caller receives 0.
                    VK10.vkDestroyFence(device, fence, null);
                    LOG.error("[DorvevelEngine/AStream] vkQueueSubmit failed: {}", res);
                    return 0;
                }
            }
            return fence;
        }
    }

    private synchronized long allocTransferCommandBuffer() {
        if (transferCmdPool == 0) return 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandBufferAllocateInfo ai = VkCommandBufferAllocateInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO)
                .commandPool(transferCmdPool)
                .level(VK_COMMAND_BUFFER_LEVEL_PRIMARY)
                .commandBufferCount(1);
            PointerBuffer pBuf = stack.mallocPointer(1);
            if (vkAllocateCommandBuffers(device, ai, pBuf) != VK_SUCCESS) return 0;
            return pBuf.get(0);
        }
    }

    private long createCommandPool() {
        // The pool uses the graphics family because its command buffers are submitted to
        // graphicsQueue. A command buffer must come from a pool of the queue's family.
        int family = VulkanInitializer.getGraphicsQueueFamily();
        if (family < 0) return 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandPoolCreateInfo pci = VkCommandPoolCreateInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO)
                .queueFamilyIndex(family)
                .flags(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT
                     | VK_COMMAND_POOL_CREATE_TRANSIENT_BIT);
            LongBuffer pPool = stack.mallocLong(1);
            if (vkCreateCommandPool(device, pci, null, pPool) != VK_SUCCESS) return 0;
            return pPool.get(0);
        }
    }

    private static void imageBarrier(
            MemoryStack stack, VkCommandBuffer cb, long image,
            int srcAccess, int dstAccess,
            int oldLayout, int newLayout,
            int srcStage, int dstStage,
            int baseLevel, int levelCount)
    {
        VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack);
        barrier.get(0)
            .sType(VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER)
            .srcAccessMask(srcAccess)
            .dstAccessMask(dstAccess)
            .oldLayout(oldLayout)
            .newLayout(newLayout)
            .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
            .dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
            .image(image);
        barrier.get(0).subresourceRange()
            .aspectMask(VK_IMAGE_ASPECT_COLOR_BIT)
            .baseMipLevel(baseLevel).levelCount(levelCount)
            .baseArrayLayer(0).layerCount(VK_REMAINING_ARRAY_LAYERS);

        vkCmdPipelineBarrier(cb, srcStage, dstStage, 0, null, null, barrier);
    }

    private int findMemoryType(MemoryStack stack, int typeBits, int properties) {
        VkPhysicalDeviceMemoryProperties memProps =
            VkPhysicalDeviceMemoryProperties.calloc(stack);
        vkGetPhysicalDeviceMemoryProperties(physDevice, memProps);
        for (int i = 0; i < memProps.memoryTypeCount(); i++) {
            // memoryTypeCount is at most 32, so 1 << i stays within an int. The first index whose
            // flags include all requested bits wins.
            if ((typeBits & (1 << i)) != 0
             && (memProps.memoryTypes(i).propertyFlags() & properties) == properties) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns floor(log2(max(w, h))) + 1. For example, 1024 gives 11 and 1000 gives 10. Sizes of 1
     * or less give 1.
     */
    private static int computeMipLevels(int w, int h) {
        int levels = 1;
        int size = Math.max(w, h);
        while (size > 1) { size >>= 1; levels++; }
        return levels;
    }

    // =========================================================================
    // ACCESSORS
    // =========================================================================

    /** The shared VkSampler for all map tile textures. */
    public long getSampler()    { return vkSampler; }

    /**
     * Maximum tile dimension the GPU supports.
     * Larger uploads are clamped to this value by enqueueUpload().
     */
    public int getMaxImageDimension() { return maxImageDimension; }

    /** Maximum anisotropic filtering level the device supports (1.0 = none). */
    public float getMaxAnisotropy()   { return maxAnisotropy; }

    public int  getQueued()    { return queued.get(); }
    public int  getCompleted() { return completed.get(); }
    public int  getPending()   { return pendingDrain.size(); }
    public long getBytesTransferred() { return bytesXfer.get(); }
    public boolean isVulkanActive() { return vulkanActive; }

    // =========================================================================
    // INNER CLASSES
    // =========================================================================

    private static final class UploadRequest {
        /**
         * pixels is native memory from memAlloc. The transfer thread frees it with memFree once,
         * on whichever path processUpload takes.
         */
        final String     tileId;
        final ByteBuffer pixels;
        final int        width, height, mipLevels;
        final Runnable   callback;

        UploadRequest(String id, ByteBuffer px, int w, int h, int mips, Runnable cb) {
            this.tileId = id; this.pixels = px; this.width = w; this.height = h;
            this.mipLevels = mips; this.callback = cb;
        }
    }

    /**
     * Tracks an upload that has been submitted to the GPU but not yet confirmed
     * complete. Finalisation runs in drainCompletedUploads() once the fence fires.
     */
    static final class PendingUpload {
        final String       tileId;
        final long         vkImage;
        final long         vkMemory;
        final StagingSlot  stagingSlot;
        final long         fence;
        final long         cmdBuf;
        final Runnable     callback;

        PendingUpload(String id, long img, long mem, StagingSlot slot,
                      long fence, long cmd, Runnable cb)
        {
            this.tileId = id; this.vkImage = img; this.vkMemory = mem;
            this.stagingSlot = slot; this.fence = fence;
            this.cmdBuf = cmd; this.callback = cb;
        }

        /** Polls the fence non-blocking. Returns true if GPU has finished. */
        boolean isSignalled(VkDevice device) {
            // vkGetFenceStatus → VK_SUCCESS means signalled, VK_NOT_READY means still pending.
            return vkGetFenceStatus(device, fence) == VK_SUCCESS;
        }

        /**
         * Destroys the fence, returns the staging slot to the pool and fires the
         * callback; callback errors are logged, not rethrown. The callback receives no image,
         * so the image and its memory are destroyed after it.
         */
        void finalize(VkDevice device, StagingPool pool) {
            // Destroy the fence — no longer needed.
            VK10.vkDestroyFence(device, fence, null);
            // Return staging buffer to pool.
            pool.release(device, stagingSlot);
            // Fire user callback.
            if (callback != null) {
                // Runs on the thread that called drainCompletedUploads(). A throwing callback does
                // not stop the other uploads from draining.
                try { callback.run(); }
                catch (Throwable t) {
                    LOG.error("[DorvevelEngine/AStream] Callback error for '{}': {}", tileId, t.getMessage());
                }
            }
            VK10.vkDestroyImage(device, vkImage, null);
            vkFreeMemory(device, vkMemory, null);
        }
    }

    // =========================================================================
    // STAGING BUFFER POOL
    // =========================================================================

    static final class StagingSlot {
        final long         vkBuffer;
        final long         vkMemory;
        final ByteBuffer   mappedMemory; // persistent mapping
        /**
         * Written only under the pool monitor in acquire() and release(). volatile makes the flag
         * visible to readers outside that lock.
         */
        volatile boolean   inUse = false;

        StagingSlot(long buf, long mem, ByteBuffer mapped) {
            this.vkBuffer = buf; this.vkMemory = mem; this.mappedMemory = mapped;
        }
    }

    static final class StagingPool {
        private static final Logger PLOG = LoggerFactory.getLogger("cloudeengine/stagpool");

        private final StagingSlot[] slots;
        private final int           slotBytes;

        /**
         * Creating slots lazily means the constructor needs no device, so the pool exists even
         * when Vulkan is inactive.
         */
        StagingPool(int count, int bytesPerSlot) {
            this.slots    = new StagingSlot[count];
            this.slotBytes = bytesPerSlot;
            // Slots are created lazily on first use so we don't need a live device
            // reference during construction.
        }

        /**
         * Acquires a free staging slot, blocking up to 100ms if all are busy.
         * Creates new slots on demand until the pool is full.
         * A request larger than a pool slot gets a slot of its own, destroyed on release.
         */
        synchronized StagingSlot acquire(VkDevice device, int bytes) {
            if (bytes > slotBytes) {
                StagingSlot own = createSlot(device, bytes);
                if (own != null) own.inUse = true;
                return own;
            }
            // Empty entries are retried on each pass, since createSlot returns
            // null when allocation fails.
            long deadline = System.currentTimeMillis() + 100;
            while (System.currentTimeMillis() < deadline) {
                StagingSlot chosen = null;
                for (int i = 0; i < slots.length; i++) {
                    // An entry left null by a failed createSlot is retried on every pass, not just
                    // once.
                    if (slots[i] == null) slots[i] = createSlot(device, slotBytes);
                    if (slots[i] != null && !slots[i].inUse) {
                        slots[i].inUse = true;
                        chosen = slots[i];
                        break;
                    }
                }
                if (chosen != null) return chosen;
                // All slots busy — wait for a release.
                try { wait(5); } catch (InterruptedException ignored) {}
            }
            PLOG.warn("[DorvevelEngine/StagPool] All {} slots busy — returning null", slots.length);
            return null;
        }

        synchronized void release(VkDevice device, StagingSlot slot) {
            slot.inUse = false;
            if (slot.mappedMemory.capacity() > slotBytes) {
                vkUnmapMemory(device, slot.vkMemory);
                VK10.vkDestroyBuffer(device, slot.vkBuffer, null);
                vkFreeMemory(device, slot.vkMemory, null);
            }
            notifyAll(); // wake up any waiting acquire()
        }

        void destroyAll(VkDevice device) {
            if (device == null) return;
            // Hold pool lock to prevent acquire() from creating slots during cleanup.
            synchronized (this) {
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] != null) {
                        // The memory is unmapped before the buffer is destroyed and the memory
                        // freed.
                        vkUnmapMemory(device, slots[i].vkMemory);
                        VK10.vkDestroyBuffer(device, slots[i].vkBuffer, null);
                        vkFreeMemory(device, slots[i].vkMemory, null);
                        slots[i] = null;
                    }
                }
            }
            PLOG.debug("[DorvevelEngine/StagPool] All staging buffers destroyed.");
        }

        private StagingSlot createSlot(VkDevice device, int bytes) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // VK_BUFFER_USAGE_TRANSFER_SRC_BIT — used as the source of vkCmdCopyBufferToImage.
                VkBufferCreateInfo bci = VkBufferCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO)
                    .size(bytes)
                    .usage(VK_BUFFER_USAGE_TRANSFER_SRC_BIT)
                    .sharingMode(VK_SHARING_MODE_EXCLUSIVE);

                LongBuffer pBuf = stack.mallocLong(1);
                if (VK10.vkCreateBuffer(device, bci, null, pBuf) != VK_SUCCESS) return null;
                long buf = pBuf.get(0);

                // Host-visible + host-coherent memory so we can memcpy without
                // a separate vkFlushMappedMemoryRanges call.
                VkMemoryRequirements req = VkMemoryRequirements.calloc(stack);
                vkGetBufferMemoryRequirements(device, buf, req);
                int memType = findMemoryTypeStatic(stack, device, req.memoryTypeBits(),
                    VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT);
                if (memType < 0) {
                    VK10.vkDestroyBuffer(device, buf, null);
                    return null;
                }

                VkMemoryAllocateInfo mai = VkMemoryAllocateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO)
                    .allocationSize(req.size())
                    .memoryTypeIndex(memType);

                LongBuffer pMem = stack.mallocLong(1);
                if (vkAllocateMemory(device, mai, null, pMem) != VK_SUCCESS) {
                    VK10.vkDestroyBuffer(device, buf, null);
                    return null;
                }
                long mem = pMem.get(0);
                vkBindBufferMemory(device, buf, mem, 0);

                // Persistent mapping — stays valid until vkUnmapMemory at cleanup (at release for a
                // slot of its own).
                PointerBuffer ppData = stack.mallocPointer(1);
                // Maps bytes from offset 0. The allocation can be larger than that, because
                // its size comes from the buffer's memory requirements.
                vkMapMemory(device, mem, 0, bytes, 0, ppData);
                ByteBuffer mapped = ppData.getByteBuffer(0, bytes);

                PLOG.debug("[DorvevelEngine/StagPool] Created staging slot: buf={} mem={} size={}KB",
                    buf, mem, bytes / 1024);
                return new StagingSlot(buf, mem, mapped);
            }
        }

        private static int findMemoryTypeStatic(
                MemoryStack stack, VkDevice device, int typeBits, int properties)
        {
            // Static context: the physical device is taken from VulkanInitializer.
            VkPhysicalDevice physDev = VulkanInitializer.getLwjglPhysDevice();
            if (physDev == null) return -1;
            VkPhysicalDeviceMemoryProperties memProps =
                VkPhysicalDeviceMemoryProperties.calloc(stack);
            vkGetPhysicalDeviceMemoryProperties(physDev, memProps);
            for (int i = 0; i < memProps.memoryTypeCount(); i++) {
                if ((typeBits & (1 << i)) != 0
                 && (memProps.memoryTypes(i).propertyFlags() & properties) == properties) {
                    return i;
                }
            }
            return -1;
        }
    }
}
