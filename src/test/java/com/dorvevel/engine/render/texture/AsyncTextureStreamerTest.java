package com.dorvevel.engine.render.texture;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * upload completes through the transfer queue, and an image larger than a staging slot still gets its callback.
 */
class AsyncTextureStreamerTest {

    @Test
    void streamsOnLavapipe() throws Exception {
        String out = GlChild.output(AsyncTextureStreamerTest.class, Map.of());
        assertTrue(out.contains("threads=1 small=1 large=1 uploaded=1"), out);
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
        for (int i = 0; i < 200 && small.get() == 0; i++) { Thread.sleep(10); s.flush(); }
        Thread.sleep(200);
        long threads = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("cloudeengine-tex-transfer")).count();
        System.out.println("threads=" + threads + " small=" + small + " large=" + large + " uploaded=" + s.getCompleted());
        s.shutdown();
    }
}
