package com.dorvevel.engine.vulkan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dorvevel.engine.StandInRun;

/**
 * With engineMode VULKAN on lavapipe and a GLFW_NO_API stand-in window, Phase 2 makes a surface and
 * swapchain, the frame fences are waited on every world frame, the swapchain follows a resize, a
 * resource reload ends the texture streamer's transfer thread before it purges, and quit tears it down.
 */
class VulkanFrameSyncTest {

    @Test
    void vulkanModeRendersPastTheThirdWorldFrame() throws Exception {
        String log = StandInRun.run("vk-frames", "{\"engineMode\":\"VULKAN\",\"useVulkanEngine\":true}",
                "join\nrun 6\nresize 640 400\nrun 1\nreload\nstatus\nquit\n", "-Dstandin.noApi=true");
        assertTrue(log.contains("Swapchain: 854×480") && log.contains("Vulkan pipeline is ACTIVE — EngineMode=VULKAN")
                && log.contains("frames-in-flight sync objects created."), log);
        assertTrue(log.contains("Swapchain: 640×400") && log.contains("engine=§aVulkan (Active)§r") && !log.contains("Cleanup:"), log);
        String reload = log.substring(log.indexOf("> reload"));
        assertTrue(reload.indexOf("Transfer loop ended.") < reload.indexOf("Purged."), reload);
        assertTrue(log.contains("Sync objects destroyed. Total frames rendered: 7") && log.endsWith("stopped\n"), log);
    }
}
