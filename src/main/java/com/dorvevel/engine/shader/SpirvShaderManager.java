package com.dorvevel.engine.shader;

import com.dorvevel.engine.DorvevelEngineCore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h2>SpirvShaderManager</h2>
 *
 * <p>Loads pre-compiled <b>SPIR-V binary</b> files from resources for use
 * when the Vulkan backend is active.
 *
 * <p>GLSL sources must be compiled offline and placed at:
 * {@code assets/cloudeengine/shaders/spirv/<name>.vert.spv} and
 * {@code assets/cloudeengine/shaders/spirv/<name>.frag.spv}
 *
 * <p>Active only when {@link DorvevelEngineCore#isVulkanActive()} returns {@code true}.
 * In OpenGL mode all lookups return {@code null}.
 *
 * <h3>SPIR-V Binary Format</h3>
 * <p>Standard SPIR-V header = 5 × 32-bit words before the first instruction:
 * <pre>
 *   Word 0: magic   = 0x07230203
 *   Word 1: version
 *   Word 2: generator
 *   Word 3: bound (max ID + 1)
 *   Word 4: reserved (0)
 * </pre>
 */
public final class SpirvShaderManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/spirv");

    /** Cache of loaded SPIR-V blobs, keyed by "name" (e.g. "terrain"). */
    private static final Map<String, ShaderPair> SPIRV_CACHE = new HashMap<>();

    /**
     * The file's first four bytes, read little-endian, must equal this. A big-endian file reads as
     * the byte-swapped word and is rejected.
     */
    private static final int SPIRV_MAGIC = 0x07230203; // stored as LE in file

    private SpirvShaderManager() {}

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Returns the pre-compiled SPIR-V vertex + fragment pair for
     * {@code shaderName}, or {@code null} if loading failed or Vulkan is not active.
     *
     * @param shaderName base name, e.g. {@code "terrain"}, {@code "entity"}
     */
    public static ShaderPair getSpirv(String shaderName) {
        // This is checked before the cache, so in OpenGL mode nothing is loaded or stored.
        if (!DorvevelEngineCore.isVulkanActive()) return null;
        // A null from the loader stores no mapping, so a missing shader is searched for again on
        // every call.
        return SPIRV_CACHE.computeIfAbsent(shaderName, SpirvShaderManager::loadFromResources);
    }

    /**
     * Returns {@code true} if pre-compiled SPIR-V exists for {@code shaderName}
     * on the classpath and Vulkan is active.
     */
    public static boolean hasSpirv(String shaderName) {
        // This loads and caches the pair as a side effect.
        return getSpirv(shaderName) != null;
    }

    /**
     * Clears the in-memory cache.
     */
    public static void invalidate() {
        SPIRV_CACHE.clear();
        LOGGER.debug("[DorvevelEngine/SPIRV] Cache invalidated");
    }

    // ── Loading ───────────────────────────────────────────────────────────────

    private static ShaderPair loadFromResources(String name) {
        // The leading slash makes the path absolute on the classpath rather than relative to this
        // package.
        String vertPath = "/assets/cloudeengine/shaders/spirv/" + name + ".vert.spv";
        String fragPath = "/assets/cloudeengine/shaders/spirv/" + name + ".frag.spv";

        ByteBuffer vert = loadSpv(vertPath);
        ByteBuffer frag = loadSpv(fragPath);

        // Both stages are required; one missing or rejected file makes the whole pair null.
        if (vert == null || frag == null) {
            LOGGER.debug("[DorvevelEngine/SPIRV] No SPIR-V for '{}' — GL shader will be used", name);
            return null;
        }

        LOGGER.debug("[DorvevelEngine/SPIRV] Loaded SPIR-V for '{}' (vert={}B frag={}B)",
            name, vert.limit(), frag.limit());
        return new ShaderPair(vert, frag);
    }

    private static ByteBuffer loadSpv(String resourcePath) {
        try (InputStream in = SpirvShaderManager.class.getResourceAsStream(resourcePath)) {
            if (in == null) return null;

            byte[] bytes = in.readAllBytes();
            // Only the magic word is checked; the rest of the header is not validated here.
            if (bytes.length < 4) return null;

            // Validate SPIR-V magic (little-endian 0x07230203)
            int magic = ByteBuffer.wrap(bytes, 0, 4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getInt();
            if (magic != SPIRV_MAGIC) {
                LOGGER.warn("[DorvevelEngine/SPIRV] Bad magic in {}: 0x{}", resourcePath, Integer.toHexString(magic));
                return null;
            }

            // Direct little-endian buffer for native consumers
            ByteBuffer buf = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.LITTLE_ENDIAN);
            // flip leaves position at 0 and the limit at the file length, which the load log
            // reports as the size.
            buf.put(bytes).flip();
            return buf;
        } catch (IOException e) {
            LOGGER.error("[DorvevelEngine/SPIRV] Failed to read {}: {}", resourcePath, e.getMessage());
            return null;
        }
    }

    // ── Value object ──────────────────────────────────────────────────────────

    /**
     * Immutable pair of pre-compiled SPIR-V vertex + fragment ByteBuffers.
     */
    public record ShaderPair(
        ByteBuffer vertex,
        ByteBuffer fragment
    ) {
        /** @return a rewound duplicate of the vertex SPIR-V buffer */
        public ByteBuffer vertexSlice()   { return vertex.duplicate().rewind(); }
        /** @return a rewound duplicate of the fragment SPIR-V buffer */
        public ByteBuffer fragmentSlice() { return fragment.duplicate().rewind(); }
    }
}
