package com.dorvevel.engine.vulkan;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_9801;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge between Minecraft's draw calls and the Vulkan renderer.
 *
 * Extracts vertex and index data from Minecraft mesh buffers and forwards
 * them to {@link VulkanRenderSystem}.
 */
public final class VulkanBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/bridge");

    // ── Per-frame statistics ──
    private static volatile int frameDrawCount = 0;

    // ── Cached reflection accessors ──
    // Cache either a Field or a Method, or PROBE_FAILED sentinel
    private static final Object PROBE_FAILED = new Object();
    /**
     * null means not probed yet. After the first probe it holds a Field, a Method or PROBE_FAILED
     * for the rest of the run.
     */
    private static final AtomicReference<Object> VERTEX_ACCESSOR = new AtomicReference<>(null);
    private static final AtomicReference<Object> INDEX_ACCESSOR  = new AtomicReference<>(null);

    private VulkanBridge() {}

    // =========================================================================
    //  Draw call submission
    // =========================================================================

    /**
     * Extracts vertex data from the {@link class_9801} mesh and submits
     * it to the Vulkan pipeline for the current frame.
     *
     * @param buffer The mesh buffer to draw; null or meshes without indices are ignored.
     */
    public static void submitDrawCall(class_9801 buffer) {
        if (buffer == null) return;

        class_9801.class_4574 params = buffer.method_60822();
        if (params == null || params.comp_751() == 0) return; // comp_751 = indexCount

        ByteBuffer vertexData = extractByteBuffer(buffer, VERTEX_ACCESSOR, "vertexBuffer", "buffer", "getVertexBuffer");
        // Without vertex data the draw is dropped and not counted. Missing index data is passed on
        // as null.
        if (vertexData == null) return;

        ByteBuffer indexData = extractByteBuffer(buffer, INDEX_ACCESSOR, "indexBuffer", "getIndexBuffer");

        int vertexCount = params.comp_750();
        int indexCount  = params.comp_751(); // indexCount

        VulkanRenderSystem.submitVertices(vertexData, vertexCount, indexData, indexCount);
        frameDrawCount++;
    }

    /**
     * Called at the end of each frame.
     *
     * Triggers {@link VulkanRenderSystem#flushAndPresent()} and resets the draw counter.
     */
    public static void presentFrame() {
        VulkanRenderSystem.flushAndPresent();
        // Reset after the flush, so during a frame the counter reports the draws submitted so far.
        frameDrawCount = 0;
    }

    public static int getFrameDrawCount() { return frameDrawCount; }

    // =========================================================================
    //  Buffer extraction via reflection (cached)
    // =========================================================================

    /**
     * Extract a {@link ByteBuffer} from {@code target} using reflection.
     *
     * <p>On the first call the accessor (method or field) is probed on the
     * target's class and cached in {@code cache}.  Subsequent calls use the fast path.
     *
     * @param target   The object to extract from
     * @param cache    Cache for the discovered accessor (method or field)
     * @param names    Candidate names (for each name a method is tried first, then a field)
     * @return         The ByteBuffer, or {@code null} if not found
     */
    private static ByteBuffer extractByteBuffer(class_9801 target,
                                                 AtomicReference<Object> cache,
                                                 String... names) {
        Object accessor = cache.get();
        if (accessor == null) {
            // Probed on the first target's class only, and reused for every later target. A later
            // target of another class makes the access below throw and return null.
            accessor = probeAccessor(target.getClass(), names);
            // If two threads probe at once, the first stored result wins and the other is
            // discarded.
            cache.compareAndSet(null, accessor);
        }
        // PROBE_FAILED is permanent for this cache, so no later call probes again.
        if (accessor == PROBE_FAILED) {
            // Already probed and failed — skip reflection on every subsequent call
            return null;
        }
        try {
            Object result = null;
            if (accessor instanceof Field f) {
                result = f.get(target);
            } else if (accessor instanceof Method m) {
                result = m.invoke(target);
            }
            // A null or non-ByteBuffer value yields null rather than an exception.
            return result instanceof ByteBuffer bb ? bb : null;
        } catch (Exception e) {
            LOGGER.debug("[DorvevelEngine/VulkanBridge] Buffer extraction error: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Probe the class for a no-arg accessor method or a field
     * named one of {@code names}.  For each name the method is tried first.
     * Returns the discovered {@link Method} or {@link Field},
     * or {@link #PROBE_FAILED} if nothing was found.
     */
    private static Object probeAccessor(Class<?> clazz, String[] names) {
        for (String name : names) {
            if (name == null) continue;

            // --- Try no-arg method first ---
            try {
                // getDeclaredMethod sees only this class, not superclasses, unlike the field
                // lookup below. A method of this name with another return type falls through to a
                // field of the same name.
                Method m = clazz.getDeclaredMethod(name);
                m.setAccessible(true);
                if (ByteBuffer.class.isAssignableFrom(m.getReturnType())) {
                    LOGGER.debug("[DorvevelEngine/VulkanBridge] Found buffer accessor method: {}()", name);
                    return m;
                }
            } catch (NoSuchMethodException ignored) {}

            // --- Try declared field (walk class hierarchy) ---
            try {
                Field f = findField(clazz, name);
                if (f != null && ByteBuffer.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    LOGGER.debug("[DorvevelEngine/VulkanBridge] Found buffer accessor field: {}", name);
                    return f;
                }
            } catch (Exception ignored) {}
        }
        LOGGER.debug("[DorvevelEngine/VulkanBridge] No buffer accessor found — tried: {}",
                String.join(", ", names));
        return PROBE_FAILED;
    }

    /** Walk the class hierarchy looking for a declared field named {@code name}. */
    private static Field findField(Class<?> clazz, String name) {
        Class<?> c = clazz;
        // Stops before Object, which declares no fields.
        while (c != null && c != Object.class) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {}
            c = c.getSuperclass();
        }
        return null;
    }
}
