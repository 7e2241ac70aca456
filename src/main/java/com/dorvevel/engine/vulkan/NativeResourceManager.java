/*
 * Prepares native support for the renderer at startup. It picks a CPU ABI from os.arch, fills the
 * GPU name, vendor and driver strings from the first source that answers, and on ARM copies the
 * bundled shaderc and VMA libraries out of the jar into a folder and loads them. It also owns one
 * off-heap block split into three native-order views for matrices, vertices and indirect data.
 * Callers fill the views through writeMatrix and writeVertex, reset them with beginFrame and
 * release them with shutdown. All state is static: init() must run first, and the views exist only
 * between a successful allocation and shutdown().
 */
package com.dorvevel.engine.vulkan;

import com.dorvevel.engine.render.InstanceBatchRenderer;
import com.dorvevel.engine.util.GpuTier;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NativeResourceManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/native");

    private static final String ABI;
    static {
        // Matching runs on the lowercased os.arch. Any value containing aarch64 or arm64 gives
        // arm64, any other value containing arm gives arm32, and everything else, including an
        // absent property, is treated as x86_64.
        String arch = System.getProperty("os.arch", "").toLowerCase();
        if (arch.contains("aarch64") || arch.contains("arm64")) ABI = "arm64";
        else if (arch.contains("arm"))                          ABI = "arm32";
        else                                                    ABI = "x86_64";
    }

    /**
     * Two folder spellings exist for 64-bit ARM. The resolve methods try the arm64 one first and
     * then the aarch64 one.
     */
    private static final String SHADERC_ARM64  = "cloudeengine_natives/linux/arm64/org/lwjgl/shaderc/libshaderc.so";
    private static final String VMA_ARM64      = "cloudeengine_natives/linux/arm64/org/lwjgl/vma/liblwjgl_vma.so";
    private static final String SHADERC_ARM64B = "cloudeengine_natives/linux/aarch64/org/lwjgl/shaderc/libshaderc.so";
    private static final String VMA_ARM64B     = "cloudeengine_natives/linux/aarch64/org/lwjgl/vma/liblwjgl_vma.so";
    private static final String SHADERC_ARM32  = "cloudeengine_natives/linux/arm32/org/lwjgl/shaderc/libshaderc.so";
    private static final String VMA_ARM32      = "cloudeengine_natives/linux/arm32/org/lwjgl/vma/liblwjgl_vma.so";

    /**
     * Worked sizes: 4096 matrices of 16 floats is 262144 bytes (256 KB). 65536 vertices of 32
     * bytes is 2097152 bytes (2048 KB). 4096 entries of 20 bytes is 81920 bytes (80 KB). The total
     * is 2441216 bytes, which the log prints as 2384 KB.
     */
    private static final int MATRIX_BUF_SIZE   = 4096   * 16 * Float.BYTES;
    private static final int VERTEX_BUF_SIZE   = 65536  * 32;
    private static final int INDIRECT_BUF_SIZE = 4096   * 20;
    private static final int TOTAL_BUF_SIZE    = MATRIX_BUF_SIZE + VERTEX_BUF_SIZE + INDIRECT_BUF_SIZE;

    /**
     * One allocation owned by this class. The three views below are slices of it and must not be
     * used once shutdown() frees it.
     */
    private static ByteBuffer  persistentBuffer = null;
    private static FloatBuffer matrixBuffer     = null;
    private static ByteBuffer  vertexBuffer     = null;
    private static ByteBuffer  indirectBuffer   = null;

    private static boolean shadercLoaded = false;
    private static boolean vmaLoaded     = false;
    private static boolean initialized   = false;
    private static Path    extractDir    = null;

    /**
     * Set by every write that lands and consumed by flushToGpu.
     */
    private static final AtomicBoolean buffersDirty = new AtomicBoolean(false);

    /**
     * Each detection source overwrites these. When the Vulkan layer source finds a name but no
     * vendor, gpuVendor keeps its earlier value.
     */
    private static String gpuName   = "Unknown GPU";
    private static String gpuVendor = "Unknown";
    private static String gpuDriver = "Unknown";
    private static boolean gpuDetected = false;

    private NativeResourceManager() {}

    public static synchronized void init() {
        if (initialized) return;
        // Set before any work, so a step that fails later is not retried by another call. init()
        // also stays a no-op after shutdown(), because this flag is never cleared.
        initialized = true;

        LOGGER.info("[DorvevelEngine/Native] init() ABI={} Android={}", ABI, GpuTier.isAndroid());

        detectGpu();

        // On x86_64 only the buffers are allocated. No library is extracted, neither
        // VulkanRenderSystem.loadNative() nor InstanceBatchRenderer.initBuffers() runs, and
        // shadercLoaded and vmaLoaded stay false.
        if (ABI.equals("x86_64")) {
            LOGGER.info("[DorvevelEngine/Native] x86_64 — skipping ARM native extraction.");
            allocatePersistentBuffers();
            return;
        }

        try {
            extractDir = prepareExtractDir();
            LOGGER.info("[DorvevelEngine/Native] Extract dir: {}", extractDir);
        } catch (Exception e) {
            // extractDir stays null here, so both loadNative calls below return false without
            // reading the jar.
            LOGGER.error("[DorvevelEngine/Native] Cannot create extract dir: {}", e.getMessage());
        }

        vmaLoaded = loadNative("liblwjgl_vma.so", resolveVmaPath());
        shadercLoaded = loadNative("libshaderc.so", resolveShadercPath());

        LOGGER.info("[DorvevelEngine/Native] shaderc={} vma={}", shadercLoaded, vmaLoaded);

        // Runs whether or not either library loaded.
        VulkanRenderSystem.loadNative();

        allocatePersistentBuffers();

        InstanceBatchRenderer.initBuffers();
    }

    private static void allocatePersistentBuffers() {
        try {
            // memAlloc returns uninitialised memory outside the Java heap and throws
            // OutOfMemoryError when the allocation fails, which is caught below.
            persistentBuffer = MemoryUtil.memAlloc(TOTAL_BUF_SIZE);
            LOGGER.info("[DorvevelEngine/Native] Persistent buffer: {} KB total", TOTAL_BUF_SIZE / 1024);

            // Matrix buffer region (offset 0)
            persistentBuffer.limit(MATRIX_BUF_SIZE);
            // slice() covers position..limit, so the limit must be set before slicing. The region
            // views share memory with persistentBuffer and stay valid only while it does. slice()
            // starts big-endian, so each view takes the native order of the block again.
            matrixBuffer = persistentBuffer.slice().order(ByteOrder.nativeOrder()).asFloatBuffer();
            // clear() restores position 0 and the full limit, so each region is set up from the
            // same known state.
            persistentBuffer.clear();

            // Vertex buffer region (offset MATRIX_BUF_SIZE)
            persistentBuffer.position(MATRIX_BUF_SIZE);
            // The vertex view spans bytes 262144 up to 2359296.
            persistentBuffer.limit(MATRIX_BUF_SIZE + VERTEX_BUF_SIZE);
            vertexBuffer = persistentBuffer.slice().order(ByteOrder.nativeOrder());
            persistentBuffer.clear();

            // Indirect buffer region (offset MATRIX+VERTEX)
            persistentBuffer.position(MATRIX_BUF_SIZE + VERTEX_BUF_SIZE);
            // The limit is still the full capacity after clear(), so this view runs to the end of
            // the block: 81920 bytes starting at offset 2359296.
            indirectBuffer = persistentBuffer.slice().order(ByteOrder.nativeOrder());
            persistentBuffer.clear();

            LOGGER.info("[DorvevelEngine/Native] Buffer regions: matrices={}KB vertex={}KB indirect={}KB",
                MATRIX_BUF_SIZE/1024, VERTEX_BUF_SIZE/1024, INDIRECT_BUF_SIZE/1024);
        } catch (OutOfMemoryError e) {
            LOGGER.error("[DorvevelEngine/Native] Native OOM allocating persistent buffer: {}", e.getMessage());
            // All four references are nulled together, so the writers and beginFrame see no block
            // and return quietly.
            persistentBuffer = null;
            matrixBuffer     = null;
            vertexBuffer     = null;
            indirectBuffer   = null;
        }
    }

    public static void writeMatrix(int slot, float[] matrix) {
        // Only the first 16 floats of a longer array are copied. A null array throws
        // NullPointerException.
        if (matrixBuffer == null || matrix.length < 16) return;
        int floatOffset = slot * 16;
        // Valid slots are 0 to 4095. Slot 4095 gives 65520 + 16 = 65536, exactly the capacity, so
        // it is written; slot 4096 is dropped. Slot must be non-negative, because position()
        // rejects a negative offset.
        if (floatOffset + 16 > matrixBuffer.capacity()) return;
        // Writes move the shared view's position, which is left just past the matrix just written.
        matrixBuffer.position(floatOffset);
        matrixBuffer.put(matrix, 0, 16);
        buffersDirty.set(true);
    }

    public static void writeVertex(int byteOffset, float x, float y, float z,
                                    float u, float v, float nx, float ny, float nz) {
        if (vertexBuffer == null) return;
        // The vertex must fit whole. The last accepted offset is 2097120. Offsets need not be
        // multiples of 32, so a caller that does not use them can overlap neighbouring vertices.
        if (byteOffset + 32 > vertexBuffer.capacity()) return;
        vertexBuffer.position(byteOffset);
        // Layout of 8 native-order floats: position x y z at bytes 0 to 11, texture u v at 12 to
        // 19, normal at 20 to 31.
        vertexBuffer.putFloat(x); vertexBuffer.putFloat(y); vertexBuffer.putFloat(z);
        vertexBuffer.putFloat(u); vertexBuffer.putFloat(v);
        vertexBuffer.putFloat(nx); vertexBuffer.putFloat(ny); vertexBuffer.putFloat(nz);
        buffersDirty.set(true);
    }

    public static void flushToGpu() {
        // compareAndSet turns true into false in one step, so of two callers racing after a write,
        // only one gets past this check.
        if (!buffersDirty.compareAndSet(true, false)) return;
    }

    public static void beginFrame() {
        // clear() resets position and limit only. The bytes from the previous frame stay in place
        // until they are overwritten.
        if (matrixBuffer  != null) matrixBuffer.clear();
        if (vertexBuffer  != null) vertexBuffer.clear();
        if (indirectBuffer != null) indirectBuffer.clear();
    }

    /**
     * Runs until a source succeeds: at client init no GL context is current yet, so after the
     * last-resort fallback RenderSystemMixin calls it again once the renderer is up. The sources
     * are tried in order and the first that succeeds sets all three fields. The fallback reads JVM
     * system properties with these names.
     */
    public static void detectGpu() {
        if (gpuDetected) return;
        // The flag is raised before any source is tried, so it stays set whenever one of the three
        // sources returns true.
        gpuDetected = true;

        // Android detection path
        if (tryDetectFromVulkanLayer()) return;
        if (tryDetectFromAndroidProps()) return;

        // OpenGL fallback
        if (tryDetectFromOpenGl()) return;

        // Last-resort fallback
        String manufacturer = System.getProperty("ro.product.manufacturer", "");
        String hardware     = System.getProperty("ro.hardware", "");
        // Example: manufacturer "m" and hardware "" give "m ", which is trimmed to "m". When both
        // are empty, the trimmed result is empty and becomes "Unknown GPU".
        gpuName   = (manufacturer + " " + hardware).trim();
        if (gpuName.isEmpty()) gpuName = "Unknown GPU";
        gpuVendor = manufacturer.isEmpty() ? "Unknown" : manufacturer;
        gpuDriver = "Unknown";
        gpuDetected = false;

        LOGGER.info("[DorvevelEngine/Native] GPU (fallback): {} / {}", gpuName, gpuVendor);
    }

    private static boolean tryDetectFromVulkanLayer() {
        String[] classes = {
            "net.vulkanmod.vulkan.Vulkan",
            "net.vulkanmod.render.Renderer"
        };
        String[] gpuFields = {"gpuName", "GPU_NAME", "gpu", "physicalDeviceName"};
        String[] vendFields = {"vendorName", "VENDOR", "vendor"};

        for (String cls : classes) {
            try {
                // Passing false looks the class up without running its static initialiser. Reading
                // a static field through reflection later does initialise it.
                Class<?> c = Class.forName(cls, false,
                    NativeResourceManager.class.getClassLoader());
                for (String f : gpuFields) {
                    try {
                        Field field = c.getDeclaredField(f);
                        field.setAccessible(true);
                        // get(null) works only for static fields. An instance field throws, is
                        // swallowed, and the next name is tried.
                        Object val = field.get(null);
                        // The blank check and the exact, case-sensitive "unknown" check both
                        // reject a value, and the search moves on to the next field name.
                        if (val instanceof String s && !s.isBlank() && !s.equals("unknown")) {
                            gpuName = s;
                            // The first non-blank vendor field wins. If none is found, gpuVendor
                            // is left unchanged.
                            for (String vf : vendFields) {
                                try {
                                    Field vfield = c.getDeclaredField(vf);
                                    vfield.setAccessible(true);
                                    Object vval = vfield.get(null);
                                    if (vval instanceof String vs && !vs.isBlank()) {
                                        gpuVendor = vs;
                                        break;
                                    }
                                } catch (Exception ignored) {}
                            }
                            // Returning here ends both loops at the first class and field that
                            // give a usable name.
                            gpuDriver = "Vulkan Layer";
                            LOGGER.info("[DorvevelEngine/Native] GPU (Android Vulkan): {} / {}",
                                gpuName, gpuVendor);
                            return true;
                        }
                    } catch (Exception ignored) {}
                }
            } catch (ClassNotFoundException ignored) {}
        }
        return false;
    }

    private static boolean tryDetectFromAndroidProps() {
        // As in the fallback, these are JVM system properties that share the Android property
        // names.
        String vulkanHw  = System.getProperty("ro.hardware.vulkan", "");
        String vendor    = System.getProperty("ro.product.manufacturer", "");
        String model     = System.getProperty("ro.product.model", "");

        if (!vulkanHw.isEmpty()) {
            gpuName   = vulkanHw;
            gpuVendor = vendor.isEmpty() ? "Android" : vendor;
            // With no release property set, the driver string is "Android" followed by a trailing
            // space.
            gpuDriver = "Android " + System.getProperty("ro.build.version.release", "");
            LOGGER.info("[DorvevelEngine/Native] GPU (Android props): {} / {}", gpuName, gpuVendor);
            return true;
        }

        // Substrings are checked in this order, so a value containing both mali and gc takes the
        // mali branch. The short gc test comes last because it matches most broadly.
        String hw = System.getProperty("ro.hardware", "").toLowerCase();
        if (hw.contains("mali"))        { gpuName = "ARM Mali";            gpuVendor = "ARM"; }
        else if (hw.contains("adreno")) { gpuName = "Qualcomm Adreno";     gpuVendor = "Qualcomm"; }
        else if (hw.contains("powervr")){ gpuName = "Imagination PowerVR"; gpuVendor = "Imagination"; }
        else if (hw.contains("gc"))     { gpuName = "Vivante GC";          gpuVendor = "Vivante"; }
        else return false;

        // Example: ro.hardware "board_mali" and model "X1" give the mali branch name followed by "
        // (X1)".
        if (!model.isEmpty()) gpuName += " (" + model + ")";
        gpuDriver = "Android";
        LOGGER.info("[DorvevelEngine/Native] GPU (hw prop): {} / {}", gpuName, gpuVendor);
        return true;
    }

    private static boolean tryDetectFromOpenGl() {
        try {
            Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11", false,
                NativeResourceManager.class.getClassLoader());
            // Lookups run before the context check, so a missing GL11 class or method also ends in
            // the catch below.
            Method getStr = gl11.getMethod("glGetString", int.class);
            // glGetString with no current context aborts the JVM; GL.getCapabilities() throws then.
            Class.forName("org.lwjgl.opengl.GL", true, NativeResourceManager.class.getClassLoader())
                .getMethod("getCapabilities").invoke(null);

            String renderer = (String) getStr.invoke(null, 0x1F01);  // GL_RENDERER
            String vendor   = (String) getStr.invoke(null, 0x1F00);  // GL_VENDOR
            String version  = (String) getStr.invoke(null, 0x1F02);  // GL_VERSION

            // A null or blank renderer returns false and leaves all three fields untouched, even
            // when vendor or version came back.
            if (renderer == null || renderer.isBlank()) return false;

            gpuName   = renderer;
            gpuVendor = (vendor  != null) ? vendor  : "Unknown";
            gpuDriver = (version != null) ? version : "OpenGL";

            LOGGER.info("[DorvevelEngine/Native] GPU (GL): {} / {}", gpuName, gpuVendor);
            return true;

        } catch (Exception ignored) {
            // Any Exception leaves the GPU fields unchanged. This includes the
            // InvocationTargetException that wraps a failure thrown by getCapabilities().
            return false;
        }
    }

    public static boolean areNativesBundled() {
        // On any ABI other than arm64, both paths are the arm32 one, so x86_64 also reports on the
        // arm32 shaderc file.
        String path      = ABI.equals("arm64") ? SHADERC_ARM64  : SHADERC_ARM32;
        String pathB     = ABI.equals("arm64") ? SHADERC_ARM64B : SHADERC_ARM32;
        ClassLoader cl   = NativeResourceManager.class.getClassLoader();
        return cl.getResource(path)  != null
            || cl.getResource(pathB) != null;
    }

    public static boolean isShadercLoaded()     { return shadercLoaded; }
    public static boolean isVmaLoaded()         { return vmaLoaded; }
    /**
     * Stays false on x86_64, where init() never attempts a load.
     */
    public static boolean isAnyNativeLoaded()   { return shadercLoaded || vmaLoaded; }
    public static String  getAbi()              { return ABI; }
    public static String  getGpuName()          { return gpuName; }
    public static String  getGpuVendor()        { return gpuVendor; }
    public static String  getGpuDriver()        { return gpuDriver; }
    /**
     * These views are null before init(), after an allocation failure and after shutdown().
     */
    public static FloatBuffer getMatrixBuffer() { return matrixBuffer; }
    public static ByteBuffer  getVertexBuffer() { return vertexBuffer; }
    public static ByteBuffer  getIndirectBuffer() { return indirectBuffer; }

    public static void shutdown() {
        // Called even when no block was allocated.
        InstanceBatchRenderer.shutdown();
        // The null check makes a second call skip the free. Nulling the views turns later writes
        // into no-ops.
        if (persistentBuffer != null) {
            MemoryUtil.memFree(persistentBuffer);
            persistentBuffer = null;
            matrixBuffer     = null;
            vertexBuffer     = null;
            indirectBuffer   = null;
            LOGGER.info("[DorvevelEngine/Native] Persistent buffer freed.");
        }
    }

    private static String resolveShadercPath() {
        // Every ABI except arm64 takes the arm32 path. Only arm32 reaches this point from init().
        if (!ABI.equals("arm64")) return SHADERC_ARM32;
        ClassLoader cl = NativeResourceManager.class.getClassLoader();
        if (cl.getResource(SHADERC_ARM64)  != null) return SHADERC_ARM64;
        if (cl.getResource(SHADERC_ARM64B) != null) return SHADERC_ARM64B;
        // When neither spelling is bundled, the arm64 path is returned anyway. Extraction then
        // fails and logs the bundled resources.
        return SHADERC_ARM64;
    }

    private static String resolveVmaPath() {
        if (!ABI.equals("arm64")) return VMA_ARM32;
        ClassLoader cl = NativeResourceManager.class.getClassLoader();
        if (cl.getResource(VMA_ARM64)  != null) return VMA_ARM64;
        if (cl.getResource(VMA_ARM64B) != null) return VMA_ARM64B;
        return VMA_ARM64;
    }

    private static boolean loadNative(String libName, String resourcePath) {
        // Without a folder nothing is extracted or loaded.
        if (extractDir == null) return false;
        try {
            Path dest = extractDir.resolve(libName);
            // A cached copy is reused only when it is byte-for-byte equal to the bundled one. A
            // fresh random temp folder is empty, so in practice this hits only for the reused
            // user.dir folder.
            if (Files.isRegularFile(dest) && Files.size(dest) > 0 && matchesResource(resourcePath, dest)) {
                LOGGER.info("[DorvevelEngine/Native] Cached {} ({} KB)",
                    libName, Files.size(dest) / 1024);
            } else {
                LOGGER.info("[DorvevelEngine/Native] Extracting {} from {}", libName, resourcePath);
                if (!extractResource(resourcePath, dest)) {
                    LOGGER.warn("[DorvevelEngine/Native] Not found in jar: {}", resourcePath);
                    logAvailableNatives();
                    return false;
                }
                LOGGER.info("[DorvevelEngine/Native] Extracted {} ({} KB)",
                    libName, Files.size(dest) / 1024);
            }
            // System.load requires an absolute file name, hence toAbsolutePath().
            System.load(dest.toAbsolutePath().toString());
            LOGGER.info("[DorvevelEngine/Native] Loaded: {}", libName);
            return true;
        } catch (UnsatisfiedLinkError e) {
            // UnsatisfiedLinkError is an Error rather than an Exception, so it needs its own
            // catch. Both failures return false instead of propagating out of init().
            LOGGER.error("[DorvevelEngine/Native] UnsatisfiedLinkError {}: {}", libName, e.getMessage());
            return false;
        } catch (Exception e) {
            LOGGER.error("[DorvevelEngine/Native] Failed {}: {}", libName, e.getMessage());
            return false;
        }
    }

    private static boolean extractResource(String resourcePath, Path dest) throws IOException {
        ClassLoader[] loaders = {
            Thread.currentThread().getContextClassLoader(),
            NativeResourceManager.class.getClassLoader(),
            ClassLoader.getSystemClassLoader()
        };
        for (ClassLoader cl : loaders) {
            if (cl == null) continue;
            // A null stream is allowed in try-with-resources; it is simply not closed. The loop
            // then moves on to the next loader.
            try (InputStream in = cl.getResourceAsStream(resourcePath)) {
                if (in == null) continue;
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                // The first loader that has the resource decides the result. An empty copy returns
                // false without trying the others.
                return Files.exists(dest) && Files.size(dest) > 0;
            }
        }
        return false;
    }

    private static boolean matchesResource(String resourcePath, Path dest) throws IOException {
        ClassLoader[] loaders = {
            Thread.currentThread().getContextClassLoader(),
            NativeResourceManager.class.getClassLoader(),
            ClassLoader.getSystemClassLoader()
        };
        for (ClassLoader cl : loaders) {
            if (cl == null) continue;
            try (InputStream in = cl.getResourceAsStream(resourcePath)) {
                if (in == null) continue;
                // Both files are read fully into memory. If no loader has the resource, the method
                // returns false and the caller falls through to extraction.
                return Arrays.equals(in.readAllBytes(), Files.readAllBytes(dest));
            }
        }
        return false;
    }

    private static void logAvailableNatives() {
        String[] candidates = {
            "cloudeengine_natives/linux/arm64/org/lwjgl/shaderc/libshaderc.so",
            "cloudeengine_natives/linux/aarch64/org/lwjgl/shaderc/libshaderc.so",
            "cloudeengine_natives/linux/arm32/org/lwjgl/shaderc/libshaderc.so",
            "cloudeengine_natives/linux/arm64/org/lwjgl/vma/liblwjgl_vma.so",
            "cloudeengine_natives/linux/aarch64/org/lwjgl/vma/liblwjgl_vma.so",
            "cloudeengine_natives/linux/arm32/org/lwjgl/vma/liblwjgl_vma.so",
        };
        // Only this class's loader is checked. A file that extractResource would find through the
        // context or system loader can therefore show as missing.
        ClassLoader cl = NativeResourceManager.class.getClassLoader();
        LOGGER.info("[DorvevelEngine/Native] Checking bundled resources:");
        for (String path : candidates) {
            LOGGER.info("[DorvevelEngine/Native]   {} → {}",
                path, cl.getResource(path) != null ? "FOUND" : "missing");
        }
    }

    /**
     * Returns a new owner-only folder with a random name starting cloudeengine-<ABI> in
     * java.io.tmpdir when that is set. Otherwise it tries <user.dir>/cloudeengine_natives/<ABI>
     * after a write probe, and if that fails it makes a new owner-only folder starting
     * cloudeengine_natives-<ABI> in a temp path that defaults to /tmp.
     */
    private static Path prepareExtractDir() throws IOException {
        String tmpDir = System.getProperty("java.io.tmpdir", "");
        if (!tmpDir.isEmpty()) {
            return Files.createTempDirectory(Path.of(tmpDir), "cloudeengine-" + ABI);
        }
        String cwd  = System.getProperty("user.dir", ".");
        Path   base = Path.of(cwd, "cloudeengine_natives", ABI);
        try {
            Files.createDirectories(base);
            // createDirectories also succeeds for an existing folder that cannot be written, so a
            // probe file is written and removed.
            Path test = base.resolve(".writetest");
            Files.writeString(test, "ok");
            Files.deleteIfExists(test);
            return base;
        } catch (IOException e) {
            // Any IOException from creating, probing or deleting leads here. This branch is
            // reached only when java.io.tmpdir was empty at the check above.
            Path temp = Files.createTempDirectory(Path.of(System.getProperty("java.io.tmpdir", "/tmp")),
                "cloudeengine_natives-" + ABI);
            LOGGER.warn("[DorvevelEngine/Native] Using temp dir: {}", temp);
            return temp;
        }
    }
}
