package com.dorvevel.engine.vulkan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dorvevel.engine.GlChild;
import com.dorvevel.engine.StandInRun;

/**
 * The GPU name detection reads llvmpipe from a current GL context; at client init in the stand-in
 * client (no context yet) init falls back without a GL call and reports this x86_64 machine: no
 * shaderc or VMA library, and the 2384 KB persistent buffer; once the renderer is up the detection
 * reads the GL strings.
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

    public static void main(String[] args) {
        GlChild.context();
        NativeResourceManager.detectGpu();
        System.out.println("gpu=" + NativeResourceManager.getGpuName() + " vendor=" + NativeResourceManager.getGpuVendor()
                + " driver=" + NativeResourceManager.getGpuDriver());
    }
}
