package com.dorvevel.engine.shader;

import com.dorvevel.engine.vulkan.NativeResourceManager;
import com.dorvevel.engine.vulkan.VulkanProbe;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h2>ShaderCompiler — GLSL → SPIR-V JIT compilation via Shaderc</h2>
 *
 * <p>This system provides Java-side bindings to the <b>Shaderc</b>
 * native library, enabling the Clude Engine to translate shader source
 * (GLSL) into <b>SPIR-V binaries</b> at runtime for the Vulkan backend.
 *
 * <h3>Core Features</h3>
 * <ul>
 *   <li><b>JIT Compilation:</b> Translates GLSL 450+ to SPIR-V in-place.</li>
 *   <li><b>Safety Shaders:</b> Provides a fallback SPIR-V blob
 *       if native bindings are missing or compilation fails.</li>
 *   <li><b>Caching:</b> Avoids recompiling identical shader source
 *       using a keyed cache.</li>
 *   <li><b>Graceful Degradation:</b> Bypasses compilation
 *       if Vulkan or Shaderc are unavailable on the platform.</li>
 * </ul>
 */
public final class ShaderCompiler {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/shader");

    // Shader stage bits (same values as VK_SHADER_STAGE_*_BIT)
    public static final int STAGE_VERTEX         = 1;
    public static final int STAGE_FRAGMENT        = 16;
    public static final int STAGE_COMPUTE         = 32;

    // Shaderc compilation status
    private static final int SHADERC_COMPILATION_STATUS_SUCCESS = 0;

    private static boolean shadercAvailable = false;
    private static boolean initialized      = false;

    // Compiled SPIR-V cache: source_hash → bytecode
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>(64);

    // Stats
    private static final AtomicInteger cacheHits       = new AtomicInteger();
    private static final AtomicInteger compilations    = new AtomicInteger();
    private static final AtomicInteger failures        = new AtomicInteger();
    private static final AtomicInteger safetyFallbacks = new AtomicInteger();

    // LWJGL Shaderc — resolved lazily via reflection to avoid NoClassDefFoundError
    private static Method mShadercInit;
    private static Method mShadercCompile;
    private static Method mShadercStatus;
    private static Method mShadercGetBytes;
    private static Method mShadercRelease;
    private static Method mCompilerRelease;

    private ShaderCompiler() {}

    // ── Initialisation ────────────────────────────────────────────────────────

    /**
     * Probes for native shaderc bindings and marks the compiler as ready.
     */
    public static void init() {
        // This runs once. Later calls return here even if the Vulkan or native-library state has
        // changed since, so shadercAvailable is fixed after the first call.
        if (initialized) return;
        initialized = true;

        // In this case and the missing-library case shadercAvailable stays false, so compile
        // returns the safety blob for every source.
        if (!VulkanProbe.isVulkanActive()) {
            LOGGER.info("[DorvevelEngine/Shader] Vulkan not active — ShaderCompiler in passthrough mode.");
            return;
        }

        if (!NativeResourceManager.isShadercLoaded()) {
            LOGGER.warn("[DorvevelEngine/Shader] libshaderc not loaded — using Safety Shader fallback.");
            return;
        }

        shadercAvailable = resolveShaderReflection();
        if (shadercAvailable) {
            LOGGER.info("[DorvevelEngine/Shader] LWJGL Shaderc bindings resolved — GLSL→SPIR-V ready.");
        } else {
            LOGGER.warn("[DorvevelEngine/Shader] LWJGL Shaderc classes not found on classpath. " +
                        "libshaderc.so is loaded but JNI bindings are missing. Safety Shader fallback active.");
        }
    }

    // ── Compilation ───────────────────────────────────────────────────────────

    /**
     * Compiles GLSL 450 source code to SPIR-V binary.
     *
     * @param glslSource   The GLSL source string.
     * @param stage        Shader stage ({@link #STAGE_VERTEX}, etc.)
     * @param shaderName   Debug name for logging/profiling.
     * @return             SPIR-V bytecode as a byte array, or the
     *                     Safety Shader blob on failure. Never null.
     */
    public static byte[] compile(String glslSource, int stage, String shaderName) {
        // The key covers source text and stage only. shaderName is used just for logging, so the
        // same source under another name hits the first entry.
        String cacheKey = buildCacheKey(glslSource, stage);
        byte[] cached   = CACHE.get(cacheKey);

        if (cached != null) {
            cacheHits.incrementAndGet();
            return cached;
        }

        if (shadercAvailable) {
            byte[] spirv = compileViaShaderc(glslSource, stage, shaderName);
            if (spirv != null) {
                CACHE.put(cacheKey, spirv);
                compilations.incrementAndGet();
                LOGGER.debug("[DorvevelEngine/Shader] Compiled '{}' ({} bytes SPIR-V)", shaderName, spirv.length);
                return spirv;
            }
            failures.incrementAndGet();
            LOGGER.error("[DorvevelEngine/Shader] COMPILE FAILED for '{}' — using Safety Shader.", shaderName);
        }

        // Safety shader fallback — prevents engine crash
        byte[] safety = getSafetyShader(stage);
        // Failed sources are cached with the blob and are not recompiled until clearCache. As a
        // result, failures and safetyFallbacks count once per key.
        CACHE.put(cacheKey, safety); // cache the fallback too, no repeat failures
        safetyFallbacks.incrementAndGet();
        return safety;
    }

    /** Returns true if the native Shaderc compiler is available and functional. */
    public static boolean isCompilerAvailable() { return shadercAvailable; }

    /** Returns the size of the SPIR-V cache. */
    public static int getCacheSize() { return CACHE.size(); }

    /** Returns total cache hit count. */
    public static int getCacheHits() { return cacheHits.get(); }

    /** Returns total successful compilations. */
    public static int getCompilations() { return compilations.get(); }

    /** Returns total Shaderc compilation failures. */
    public static int getFailures() { return failures.get(); }

    /** Returns total safety shader fallbacks used. */
    public static int getSafetyFallbacks() { return safetyFallbacks.get(); }

    /** Clears the compilation cache. */
    public static void clearCache() { CACHE.clear(); }

    // ── Shaderc JNI Compilation ───────────────────────────────────────────────

    private static byte[] compileViaShaderc(String glslSource, int stage, String shaderName) {
        // This is null when reflection never resolved; compile then falls back.
        if (mShadercInit == null) return null;
        try {
            // A compiler is created and released on every call. The nested finally blocks release
            // the result before the compiler, the reverse of acquisition.
            long compiler = (Long) mShadercInit.invoke(null);
            if (compiler == 0L) return null;

            try {
                // Unknown stages compile as fragment shaders, as set by toShadercKind.
                int shadercKind = toShadercKind(stage);
                // shaderc_compile_into_spv(compiler, source, kind, input_name, entry_point, additional_options)
                Object result = mShadercCompile.invoke(null,
                        compiler, glslSource, shadercKind, shaderName, "main", 0L);
                if (result == null) return null;
                long resultHandle = (Long) result;

                try {
                    // shaderc_result_get_compilation_status
                    int status = (Integer) mShadercStatus.invoke(null, resultHandle);
                    if (status != SHADERC_COMPILATION_STATUS_SUCCESS) {
                        LOGGER.error("[DorvevelEngine/Shader] shaderc error in '{}': status={}", shaderName, status);
                        return null;
                    }

                    // shaderc_result_get_bytes → ByteBuffer
                    ByteBuffer spirvBuf = (ByteBuffer) mShadercGetBytes.invoke(null, resultHandle);
                    // Empty output counts as a failure.
                    if (spirvBuf == null || !spirvBuf.hasRemaining()) return null;

                    // The bytes are copied to a heap array because the buffer views memory that
                    // the finally block frees along with the result.
                    byte[] spirv = new byte[spirvBuf.remaining()];
                    spirvBuf.get(spirv);
                    return spirv;
                } finally {
                    // shaderc_result_release
                    mShadercRelease.invoke(null, resultHandle);
                }
            } finally {
                // shaderc_compiler_release
                mCompilerRelease.invoke(null, compiler);
            }
        } catch (Exception e) {
            // Reflection, unboxing and invocation errors all become null, so compile logs a
            // failure and uses the safety blob.
            LOGGER.error("[DorvevelEngine/Shader] Shaderc JNI exception: {}", e.getMessage());
            return null;
        }
    }

    /** Resolves Shaderc method handles via reflection. Returns true on success. */
    private static boolean resolveShaderReflection() {
        try {
            // The class is loaded through NativeResourceManager's class loader and initialised
            // immediately. The parameter types below must match the binding's signatures exactly,
            // or getMethod fails.
            Class<?> sc = Class.forName(
                "org.lwjgl.util.shaderc.Shaderc", true,
                NativeResourceManager.class.getClassLoader()
            );
            mShadercInit     = sc.getMethod("shaderc_compiler_initialize");
            mShadercCompile  = sc.getMethod("shaderc_compile_into_spv",
                long.class, CharSequence.class, int.class, CharSequence.class, CharSequence.class, long.class);
            mShadercStatus   = sc.getMethod("shaderc_result_get_compilation_status", long.class);
            mShadercGetBytes = sc.getMethod("shaderc_result_get_bytes", long.class);
            mShadercRelease  = sc.getMethod("shaderc_result_release", long.class);
            mCompilerRelease = sc.getMethod("shaderc_compiler_release", long.class);

            LOGGER.info("[DorvevelEngine/Shader] Shaderc reflection resolved: {}", sc.getName());
            return true;
        } catch (ClassNotFoundException e) {
            LOGGER.info("[DorvevelEngine/Shader] org.lwjgl.util.shaderc.Shaderc not on classpath — Safety Shader mode active.");
            return false;
        } catch (NoSuchMethodException e) {
            LOGGER.warn("[DorvevelEngine/Shader] Shaderc method mismatch (API change?): {}", e.getMessage());
            return false;
        }
    }

    /** Maps Clude Engine stage constants to Shaderc shader kind integers. */
    private static int toShadercKind(int stage) {
        // These values are shaderc's kind numbers. Any other stage, including combined bits such
        // as 17, compiles as a fragment shader.
        return switch (stage) {
            case STAGE_VERTEX   -> 0; // shaderc_vertex_shader
            case STAGE_FRAGMENT -> 1; // shaderc_fragment_shader
            case STAGE_COMPUTE  -> 2; // shaderc_compute_shader
            default             -> 1;
        };
    }

    // ── Safety Shader Bytecode ────────────────────────────────────────────────
    // A complete SPIR-V module whose main returns at once; used when Shaderc is not available or
    // compilation fails.

    private static byte[] getSafetyShader(int stage) {
        // Little-endian words. Unknown stages are fragment shaders, as in toShadercKind. A fragment
        // entry point needs OriginUpperLeft, a compute one a local size (1, 1, 1).
        int model = stage == STAGE_VERTEX ? 0 : stage == STAGE_COMPUTE ? 5 : 4;
        int[] mode = stage == STAGE_VERTEX ? new int[0]
                : stage == STAGE_COMPUTE ? new int[] {0x00060010, 1, 17, 1, 1, 1} : new int[] {0x00030010, 1, 7};
        ByteBuffer b = ByteBuffer.allocate(4 * (29 + mode.length)).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x07230203).putInt(0x00010000);                  // SPIR-V magic, version 1.0
        b.putInt(0x52454E44).putInt(5).putInt(0);                 // generator "DNER", bound = 5, schema = 0
        b.putInt(0x00020011).putInt(1);                           // OpCapability Shader
        b.putInt(0x0003000E).putInt(0).putInt(1);                 // OpMemoryModel Logical GLSL450
        b.putInt(0x0005000F).putInt(model).putInt(1).putInt(0x6E69616D).putInt(0); // OpEntryPoint model %1 "main"
        for (int w : mode) b.putInt(w);                           // OpExecutionMode %1 mode
        b.putInt(0x00020013).putInt(2);                           // %2 = OpTypeVoid
        b.putInt(0x00030021).putInt(3).putInt(2);                 // %3 = OpTypeFunction %2
        b.putInt(0x00050036).putInt(2).putInt(1).putInt(0).putInt(3); // %1 = OpFunction %2 None %3
        b.putInt(0x000200F8).putInt(4);                           // %4 = OpLabel
        b.putInt(0x000100FD).putInt(0x00010038);                  // OpReturn, OpFunctionEnd
        return b.array();
    }

    // ── Cache helper ──────────────────────────────────────────────────────────

    private static String buildCacheKey(String source, int stage) {
        // This is 64-bit FNV-1a over UTF-16 chars rather than UTF-8 bytes, so keys differ from
        // byte-based FNV for non-ASCII text. Multiplication overflow wraps, as FNV expects.
        long h = 0xcbf29ce484222325L; // FNV-1a basis
        for (int i = 0; i < source.length(); i++) {
            h ^= source.charAt(i);
            h *= 0x100000001b3L;
        }
        // The hex is unsigned and has no leading zeros. The stage suffix, e.g. "_16" for fragment,
        // keeps one source compiled for two stages in separate entries.
        return Long.toHexString(h) + "_" + stage;
    }
}
