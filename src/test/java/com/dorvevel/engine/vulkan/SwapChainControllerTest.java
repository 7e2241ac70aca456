package com.dorvevel.engine.vulkan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dorvevel.engine.StandInRun;

/**
 * The config's present-mode and image-count overrides, handed to SwapChainController at client
 * init, reach the lavapipe swapchain (GLFW_NO_API stand-in window): FIFO is listed and taken; 2
 * images are raised to the surface's minimum of 3.
 */
class SwapChainControllerTest {

    @Test
    void overridesReachTheDesktopSwapchain() throws Exception {
        String log = StandInRun.run("vk-swapchain", "{\"engineMode\":\"VULKAN\",\"useVulkanEngine\":true,"
                + "\"vulkanPresentModeOverride\":2,\"vulkanImageCountOverride\":2}", "resize 640 400\nquit\n", "-Dstandin.noApi=true");
        assertTrue(log.contains("SwapChain: FIFO images=2"), log);
        assertTrue(log.contains("Swapchain: 854×480 fmt=50 pm=FIFO imgs=3") && log.contains("Swapchain: 640×400 fmt=50 pm=FIFO imgs=3"), log);
    }
}
