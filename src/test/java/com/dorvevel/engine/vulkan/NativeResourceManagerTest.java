package com.dorvevel.engine.vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

import com.dorvevel.engine.GlChild;
import com.dorvevel.engine.StandInRun;

/**
 * The GPU name detection reads llvmpipe from a current GL context; at client init in the stand-in
 * client (no context yet) init falls back without a GL call and reports this x86_64 machine: no
 * shaderc or VMA library, and the 2384 KB persistent buffer; once the renderer is up the detection
 * reads the GL strings. The matrix and vertex floats reach the buffer's memory in the machine's
 * order, and natives are extracted into a new owner-only folder.
 */
class NativeResourceManagerTest {

    @Test
    void detectGpuReadsTheGlRendererOnARealContext() throws Exception {
        String out = GlChild.run(NativeResourceManagerTest.class, Map.of());
        assertTrue(out.startsWith("gpu=llvmpipe") && out.contains("driver=4.5 (Core Profile) Mesa"), out);
    }

    @Test
    void initAtClientInitReportsTheMachine() throws Exception {
        Path dir = Files.createDirectories(Path.of("natives").toAbsolutePath());
        String log = StandInRun.run(dir, "quit\n");
        assertTrue(log.contains("init() ABI=x86_64 Android=false") && log.contains("GPU (fallback): Unknown GPU / Unknown")
                && log.contains("GPU (GL): llvmpipe"), log);
        assertTrue(log.contains("x86_64 — skipping ARM native extraction.") && log.contains("Persistent buffer: 2384 KB total")
                && log.contains("Natives: shaderc=false vma=false abi=x86_64") && log.endsWith("stopped\n"), log);
    }

    @Test
    void matrixAndVertexFloatsReachMemoryInNativeOrder() throws Exception {
        assertEquals("matrix=1.5,2.5 vertex=3.5,-4.0", GlChild.run(NativeResourceManagerTest.class, Map.of(), "buffers"));
    }

    @Test
    void extractDirIsANewPrivateFolder() throws Exception {
        Method prepare = NativeResourceManager.class.getDeclaredMethod("prepareExtractDir");
        prepare.setAccessible(true);
        Path dir = (Path) prepare.invoke(null);
        try {
            assertNotEquals(Path.of(System.getProperty("java.io.tmpdir"), "cloudeengine", "x86_64"), dir);
            assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir)));
        } finally {
            Files.delete(dir);
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            NativeResourceManager.init();
            float[] m = new float[16];
            m[0] = 1.5f; m[15] = 2.5f;
            NativeResourceManager.writeMatrix(1, m);
            NativeResourceManager.writeVertex(32, 3.5f, 0, 0, 0, 0, 0, 0, -4f);
            long ma = MemoryUtil.memAddress0(NativeResourceManager.getMatrixBuffer());
            long va = MemoryUtil.memAddress0(NativeResourceManager.getVertexBuffer());
            System.out.println("matrix=" + MemoryUtil.memGetFloat(ma + 64) + "," + MemoryUtil.memGetFloat(ma + 124)
                    + " vertex=" + MemoryUtil.memGetFloat(va + 32) + "," + MemoryUtil.memGetFloat(va + 60));
            return;
        }
        GlChild.context();
        NativeResourceManager.detectGpu();
        System.out.println("gpu=" + NativeResourceManager.getGpuName() + " vendor=" + NativeResourceManager.getGpuVendor()
                + " driver=" + NativeResourceManager.getGpuDriver());
    }
}
