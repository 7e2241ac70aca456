/*
 * Collects entity quads into one byte buffer per entity class for each frame and turns each
 * class's buffer into one draw call. A frame runs beginFrame, which resolves VMA reflection once,
 * advances the allocator's slot and clears each batch. Then submitEntity writes a 4-vertex
 * bounding-box quad for each entity into its class's write slot. onDrawBufferFlush flips each read
 * slot and submits one draw per non-empty class in classHash order, and endFrame tallies the draw
 * calls saved. All state is static: the class-to-batch map, the reflected VMA methods and six
 * per-frame counters that the getters expose.
 */
package com.dorvevel.engine.render;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.entity.EntityLodSystem;
import com.dorvevel.engine.pvp.PvpFpsBooster;
import com.dorvevel.engine.util.VulkanInstance;
import com.dorvevel.engine.vulkan.NativeResourceManager;
import com.dorvevel.engine.vulkan.VulkanProbe;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1297;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VulkanEntityRenderer
 *
 * Batches submitted entities per entity class into ring buffers (read slot / write slot)
 * and issues one draw call per class when the draw buffer is flushed.
 * The LOD tier of each entity decides whether normals are written.
 */
public final class VulkanEntityRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/entity-vk");

    /** Vertex layout: pos(3f) + normal(3f) + uv(2f) + color(4ub) = 36 bytes */
    private static final int VERTEX_STRIDE = 36;
    /** Average vertices per entity model */
    private static final int AVG_VERTS_PER_ENTITY = 256;
    /** Maximum batch byte size used for ring slot capacity */
    private static final int MAX_BATCH_BYTES = 2359296;

    // ── Per-class batch ───────────────────────────────────────────────────────

    private static final class EntityBatch {
        /**
         * The batch map is keyed by exact runtime class, so subclasses of the same entity type get
         * separate batches.
         */
        final Class<?>   entityClass;
        final int        classHash;
        final ByteBuffer[] ring;   // [readSlot, writeSlot]
        int entityCount;
        int totalVertices;

        EntityBatch(Class<?> cls) {
            this.entityClass = cls;
            // String.hashCode of the class name does not change between runs, so this value gives
            // a repeatable sort order and draw id.
            this.classHash   = cls.getName().hashCode();
            // MAX_BATCH_BYTES is 36 × 256 × 256 = 2,359,296, enough for 65,536 vertices, or 16,384
            // four-vertex entity quads per slot.
            this.ring        = DirectBufferAllocator.acquireRing(MAX_BATCH_BYTES);
        }

        void reset() {
            // The slot index comes from the allocator after beginFrame has called advanceFrame, so
            // only the slot about to be written is cleared.
            int ws = DirectBufferAllocator.writeSlot();
            if (ws < ring.length && ring[ws] != null) ring[ws].clear();
            entityCount  = 0;
            totalVertices = 0;
        }

        /**
         * Write a single entity vertex packet.
         * LOD tier controls whether normals are written.
         */
        void writeEntity(final class_1297 entity, final double distSq,
                          final EntityLodSystem.LodTier tier,
                          final float partialTick) {
            int ws = DirectBufferAllocator.writeSlot();
            // A slot index outside the ring or a null slot silently drops the entity, and the
            // counters are not incremented.
            if (ws >= ring.length || ring[ws] == null) return;
            ByteBuffer buf = ring[ws];
            // Bounds guard: each vertex is VERTEX_STRIDE bytes; skip if no room
            if (buf.remaining() < VERTEX_STRIDE * 4) return;

            // Interpolated world position (fake quad representing the entity AABB)
            float ex = (float)(entity.field_6014 + (entity.method_23317() - entity.field_6014) * partialTick);
            // Linear interpolation from the previous to the current position: for example, prev
            // 10, current 12 and partialTick 0.25 give 10.5, and partialTick 1 gives the current
            // position.
            float ey = (float)(entity.field_6036 + (entity.method_23318() - entity.field_6036) * partialTick);
            float ez = (float)(entity.field_5969 + (entity.method_23321() - entity.field_5969) * partialTick);

            // FULL/HIGH/MEDIUM: emit normals; lower tiers write zeroed normals
            boolean writeFull   = tier == EntityLodSystem.LodTier.FULL
                               || tier == EntityLodSystem.LodTier.HIGH;
            boolean writeNormals = writeFull || tier == EntityLodSystem.LodTier.MEDIUM;

            // Write the front face of the bounding box as a 4-vertex quad
            float hw = entity.method_17681() * 0.5f; // half-width
            // The quad spans the full entity height (hh*2) and the full width, and it lies in the
            // plane z = ez - hw.
            float hh = entity.method_17682() * 0.5f; // half-height

            // Corners run bottom-left, top-left, top-right, bottom-right with UVs (0,1), (0,0),
            // (1,0), (1,1). Normals tilt ±0.707 in x and -0.707 in z, or are all zero when
            // writeNormals is false.
            writeVertex(buf, ex - hw,  ey,      ez - hw, writeNormals ? -0.707f : 0, 0, writeNormals ? -0.707f : 0, 0, 1, 0xFF);
            writeVertex(buf, ex - hw,  ey + hh*2, ez - hw, writeNormals ? -0.707f : 0, 0, writeNormals ? -0.707f : 0, 0, 0, 0xFF);
            writeVertex(buf, ex + hw,    ey + hh*2, ez - hw, writeNormals ?  0.707f : 0, 0, writeNormals ? -0.707f : 0, 1, 0, 0xFF);
            writeVertex(buf, ex + hw,    ey,      ez - hw, writeNormals ?  0.707f : 0, 0, writeNormals ? -0.707f : 0, 1, 1, 0xFF);

            // The counts rise even if a vertex write was skipped, but the 144-byte guard above
            // leaves room for all four vertices.
            entityCount++;
            totalVertices += 4;
        }

        private void writeVertex(ByteBuffer buf,
                                  float x, float y, float z,
                                  float nx, float ny, float nz,
                                  float u, float v,
                                  int alpha) {
            // Each call writes exactly 36 bytes: eight floats (32 bytes) plus four colour bytes.
            if (buf.remaining() < VERTEX_STRIDE) return;
            // Relative puts advance the buffer position, and flush relies on that position to know
            // how many bytes were written.
            buf.putFloat(x); buf.putFloat(y); buf.putFloat(z);
            buf.putFloat(nx); buf.putFloat(ny); buf.putFloat(nz);
            buf.putFloat(u); buf.putFloat(v);
            // RGBA as packed bytes
            buf.put((byte) -1); buf.put((byte) -1); buf.put((byte) -1); buf.put((byte) alpha);
        }

        /**
         * Flush: flip the read slot and hand the batch to VulkanInstance.
         * @return number of bytes in the read slot.
         */
        int flush(final int renderLayerId) {
            int rs = DirectBufferAllocator.readSlot();
            if (rs >= ring.length || ring[rs] == null) return 0;

            ByteBuffer readBuf = ring[rs];
            // flip sets the limit to the bytes written since the last clear and the position to 0.
            // For example, 3 entities give 3 × 144 = 432 bytes.
            readBuf.flip(); // switch the read slot to read mode
            int bytes = readBuf.limit();
            if (bytes == 0) return 0;

            // Trace only when Vulkan is active and VMA was resolved
            if (VulkanProbe.isVulkanActive() && mVmaAlloc != null) {
                try {
                    LOGGER.trace("[DorvevelEngine/EntityVK] Ring flush: slot={}, {} bytes, {} entities",
                            rs, bytes, entityCount);
                } catch (Exception e) {
                    LOGGER.debug("[DorvevelEngine/EntityVK] Flush error: {}", e.getMessage());
                }
            }

            // Reached only when the read slot holds data, so an empty slot never triggers a flush.
            VulkanInstance.flushBatch();
            return bytes;
        }
    }

    // ── VMA JNI reflection access ─────────────────────────────────────────────

    private static boolean vmaReflectionResolved = false;
    private static Method  mVmaAlloc  = null;
    private static Method  mVmaFree   = null;
    private static Method  mVmaFlush  = null;

    private static void resolveVmaIfNeeded() {
        if (vmaReflectionResolved) return;
        // The flag is set before any lookup, so a failed or partial resolution is never retried
        // for the life of the process.
        vmaReflectionResolved = true;
        if (!NativeResourceManager.isVmaLoaded()) {
            LOGGER.info("[DorvevelEngine/EntityVK] VMA not loaded — Java direct buffer fallback.");
            return;
        }
        try {
            // Initialising the class on load means the LWJGL VMA static setup runs here. Only a
            // missing class is caught.
            Class<?> vmaClass = Class.forName("org.lwjgl.util.vma.Vma",
                    true, VulkanEntityRenderer.class.getClassLoader());
            mVmaAlloc  = tryGetMethod(vmaClass, "vmaAllocateMemory", long.class, long.class, long.class, long.class);
            mVmaFree   = tryGetMethod(vmaClass, "vmaFreeMemory",     long.class, long.class);
            mVmaFlush  = tryGetMethod(vmaClass, "vmaFlushAllocation",long.class, long.class, long.class, long.class);
            // Success is judged by the allocate method alone, and the free and flush methods may
            // still be null.
            LOGGER.info(mVmaAlloc != null
                    ? "[DorvevelEngine/EntityVK] VMA JNI resolved — ring buffer + push constants active."
                    : "[DorvevelEngine/EntityVK] VMA class found, methods differ — Java fallback.");
        } catch (ClassNotFoundException ex) {
            LOGGER.info("[DorvevelEngine/EntityVK] LWJGL VMA not on classpath — Java fallback.");
        }
    }

    private static Method tryGetMethod(Class<?> cls, String name, Class<?>... params) {
        // A missing overload yields null instead of an exception, so each method is resolved
        // independently.
        try { return cls.getMethod(name, params); }
        catch (NoSuchMethodException e) { return null; }
    }

    // ── Per-class batch map ───────────────────────────────────────────────────

    private static final Object2ObjectOpenHashMap<Class<?>, EntityBatch> BATCHES =
            new Object2ObjectOpenHashMap<>(64);

    // ── Per-frame telemetry ───────────────────────────────────────────────────

    private static int frameBatchCount   = 0;
    private static int frameEntityCount  = 0;
    private static int frameDrawCallsSaved = 0;
    private static int frameLodReductions  = 0;
    private static int frameVmaBytes       = 0;
    private static int framePushConstBytes = 0;

    // ── Public API ────────────────────────────────────────────────────────────

    private VulkanEntityRenderer() {}

    public static void beginFrame() {
        resolveVmaIfNeeded();
        DirectBufferAllocator.advanceFrame();
        for (EntityBatch b : BATCHES.values()) b.reset();
        // The chained assignment zeroes all six telemetry counters before any entity of the new
        // frame is submitted.
        frameDrawCallsSaved = frameEntityCount = frameBatchCount =
                framePushConstBytes = frameVmaBytes = frameLodReductions = 0;
    }

    public static void endFrame() {
        for (EntityBatch b : BATCHES.values()) {
            // Batches holding a single entity are excluded: 5 entities in one class count as one
            // batch and 4 saved draw calls.
            if (b.entityCount > 1) {
                frameDrawCallsSaved += b.entityCount - 1;
                frameBatchCount++;
            }
        }
    }

    /**
     * Submit an entity for batched rendering.
     */
    public static float submitEntity(final class_1297 entity, final double squaredDist, final float partialTick) {
        // With batching disabled, nothing is recorded and full detail (1.0) is returned.
        if (!DorvevelEngineConfig.get().entityBatching) return 1.0f;

        Class<?>    cls   = entity.getClass();
        // The batch, and with it its ring buffers, is created the first time a class is seen and
        // reused in every later frame.
        EntityBatch batch = BATCHES.computeIfAbsent(cls, EntityBatch::new);

        EntityLodSystem.LodTier tier = EntityLodSystem.getTier(entity, squaredDist);
        float detail = EntityLodSystem.toDetailFloat(tier);

        // Every tier other than FULL counts as a LOD reduction, including tiers that still write
        // normals.
        if (tier != EntityLodSystem.LodTier.FULL) frameLodReductions++;

        PvpFpsBooster.buildPushConstants(entity, partialTick);
        // Each submission counts 128 bytes of push constants, whatever buildPushConstants
        // produced.
        framePushConstBytes += 128;

        batch.writeEntity(entity, squaredDist, tier, partialTick);
        frameEntityCount++;
        return detail;
    }

    public static float submitEntity(final class_1297 entity, final double squaredDist) {
        // partialTick 1.0 places the quad at the entity's current position with no interpolation.
        return submitEntity(entity, squaredDist, 1.0f);
    }

    public static void onDrawBufferFlush(final int renderLayerId) {
        if (!DorvevelEngineConfig.get().entityBatching) return;

        List<EntityBatch> ordered = new ArrayList<>(BATCHES.values());
        // Sorting by classHash makes draw order independent of hash-map iteration order.
        ordered.sort(Comparator.comparingInt(b -> b.classHash));

        for (EntityBatch batch : ordered) {
            // Classes with no submissions this frame are skipped before their read slot is
            // flipped.
            if (batch.entityCount == 0) continue;
            int bytes = batch.flush(renderLayerId);
            // An empty read slot (a class new this frame, or a second flush) has nothing to draw.
            if (bytes == 0) continue;
            frameVmaBytes += bytes;
            // Masking with 0x7FFF keeps the low 15 bits as a non-negative id, so hash 0x12345678
            // becomes 0x5678, and two classes can share an id.
            VulkanInstance.submitDrawCall(
                    batch.classHash & 0x7FFF, renderLayerId,
                    batch.totalVertices, 0, false, true);
        }
    }

    // ── Telemetry accessors ───────────────────────────────────────────────────

    public static int getFrameBatchCount()      { return frameBatchCount;    }
    public static int getFrameEntityCount()     { return frameEntityCount;   }
    public static int getFrameDrawCallsSaved()  { return frameDrawCallsSaved;}
    public static int getFrameLodReductions()   { return frameLodReductions; }
    public static int getFrameVmaBytes()        { return frameVmaBytes;      }
    public static int getFramePushConstBytes()  { return framePushConstBytes;}
}
