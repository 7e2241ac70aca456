package com.dorvevel.engine.vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.dorvevel.engine.GlChild;
import com.dorvevel.engine.config.DorvevelEngineConfig;

/**
 * Phase 1 on the lavapipe device (Vulkan 1.3, in its own JVM) gives a device with the Vulkan 1.2
 * core; a Phase 2 with no window fails and leaves no queue family behind, and a retry with a
 * GLFW_NO_API window then succeeds.
 */
class VulkanInitializerTest {

    @Test
    void phaseOneGivesVulkan12AndAFailedPhaseTwoResets() throws Exception {
        assertEquals("vk12=true failed: ready=false family=-1 retry: available=true",
                GlChild.run(VulkanInitializerTest.class, Map.of()));
    }

    public static void main(String[] args) {
        GLFW.glfwInit();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long window = GLFW.glfwCreateWindow(64, 64, "vk", 0L, 0L);
        DorvevelEngineConfig.get().engineMode = DorvevelEngineConfig.EngineMode.VULKAN;
        VulkanInitializer.init();
        VulkanInitializer.waitForInit(10_000);
        String out = "vk12=" + VulkanInitializer.getLwjglDevice().getCapabilities().Vulkan12;
        VulkanInitializer.finishSurfaceInit(0L);
        out += " failed: ready=" + VulkanInitializer.isDeviceReady() + " family=" + VulkanInitializer.getGraphicsQueueFamily();
        VulkanInitializer.init();
        VulkanInitializer.waitForInit(10_000);
        VulkanInitializer.finishSurfaceInit(window);
        System.out.println(out + " retry: available=" + VulkanInitializer.isVulkanAvailable());
        VulkanInitializer.cleanup();
    }
}
