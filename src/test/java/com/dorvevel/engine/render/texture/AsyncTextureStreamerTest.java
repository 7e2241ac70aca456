package com.dorvevel.engine.render.texture;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;

import com.dorvevel.engine.GlChild;
import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.vulkan.VulkanInitializer;

/**
 * The streamer on the real lavapipe device (in its own JVM): a re-init leaves one transfer thread, a small
 * upload and one larger than a staging slot both complete through the transfer queue, tiles uploaded one
 * after another leave no memory behind, and shutdown waits for the upload the transfer thread is making.
 */
class AsyncTextureStreamerTest {

    @Test
    void streamsOnLavapipe() throws Exception {
        String out = GlChild.output(AsyncTextureStreamerTest.class, Map.of());
        assertTrue(out.contains("threads=1 small=1 large=1 uploaded=2"), out);
        // The 32 tiles of 1024x1024 after the first 8 keep 170 MB if their images are never released.
        int grown = Integer.parseInt(out.replaceAll("(?s).*tilesGrewMb=(-?\\d+).*", "$1"));
        assertTrue(grown < 48, out);
        assertTrue(out.contains("inFlight=1 transferThreads=0"), out);
    }

    public static void main(String[] args) throws Exception {
        // Phase 2 needs a surface, so a GLFW_NO_API window (GLFW starts before the instance).
        GLFW.glfwInit();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long window = GLFW.glfwCreateWindow(64, 64, "streamer", 0L, 0L);
        DorvevelEngineConfig.get().engineMode = DorvevelEngineConfig.EngineMode.VULKAN;
        VulkanInitializer.init();
        VulkanInitializer.waitForInit(10_000);
        VulkanInitializer.finishSurfaceInit(window);
        AsyncTextureStreamer.init();
        AsyncTextureStreamer s = AsyncTextureStreamer.init();
        AtomicInteger small = new AtomicInteger(), large = new AtomicInteger();
        s.enqueueUpload("small", BufferUtils.createByteBuffer(64 * 64 * 4), 64, 64, 1, small::incrementAndGet);
        s.enqueueUpload("large", BufferUtils.createByteBuffer(2048 * 1024 * 4), 2048, 1024, 1, large::incrementAndGet);
        for (int i = 0; i < 200 && (small.get() == 0 || large.get() == 0); i++) { Thread.sleep(10); s.flush(); }
        Thread.sleep(200);
        System.out.println("threads=" + transferThreads() + " small=" + small + " large=" + large + " uploaded=" + s.getCompleted());

        AtomicInteger tiles = new AtomicInteger();
        ByteBuffer tile = BufferUtils.createByteBuffer(1024 * 1024 * 4);
        long before = 0;
        // Tiles one after another: the memory is measured after the first 8.
        for (int n = 1; n <= 40; n++) {
            if (n == 9) before = rssMb();
            s.enqueueUpload("tile" + n, tile, 1024, 1024, 0, tiles::incrementAndGet);
            for (int i = 0; i < 500 && tiles.get() < n; i++) { Thread.sleep(2); s.drainCompletedUploads(); }
        }
        System.out.println("tiles=" + tiles + " tilesGrewMb=" + (rssMb() - before));

        // Shut down while the transfer thread is copying a 4096x4096 tile.
        AtomicInteger inFlight = new AtomicInteger();
        s.enqueueUpload("inflight", BufferUtils.createByteBuffer(4096 * 4096 * 4), 4096, 4096, 1, inFlight::incrementAndGet);
        Thread.sleep(20);
        s.shutdown();
        System.out.println("inFlight=" + inFlight + " transferThreads=" + transferThreads());
    }

    private static long transferThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("cloudeengine-tex-transfer")).count();
    }

    private static long rssMb() throws Exception {
        String status = Files.readString(Path.of("/proc/self/status"));
        return Long.parseLong(status.replaceAll("(?s).*VmRSS:\\s*(\\d+).*", "$1")) / 1024;
    }
}
