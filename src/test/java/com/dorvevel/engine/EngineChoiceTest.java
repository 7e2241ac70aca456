package com.dorvevel.engine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The engine choice at client init and the status label: OPENGL never starts Vulkan; VULKAN on the
 * game's GL window gets no surface, so Phase 2 fails and the session falls back to OpenGL; a Vulkan
 * loader that cannot be found fails Phase 1. Each fallback keeps the saved engineMode and renders on.
 */
class EngineChoiceTest {

    private static String run(String name, String config, String... jvmOptions) throws Exception {
        String log = StandInRun.run("engine-" + name, config, "join\nrun 4\nstatus\nquit\n", jvmOptions);
        assertTrue(log.contains("shutdown complete.") && log.endsWith("stopped\n"), log);
        return log;
    }

    private static String saved(String name) throws Exception {
        return Files.readString(Path.of("engine-" + name, "config", "cloudeengine.json"));
    }

    @Test
    void openGlVulkanAndForcedFailureEachTellTheirState() throws Exception {
        String gl = run("opengl", "{\"graphicsApi\":\"OPENGL\",\"engineMode\":\"OPENGL\",\"useVulkanEngine\":true}");
        assertTrue(gl.contains("API=OPENGL") && gl.contains("Synced cfg.useVulkanEngine → false"), gl);
        assertTrue(gl.contains("engine=§7OpenGL (Active)§r") && !gl.contains("VkEngine:"), gl);

        String vk = run("vulkan", "{\"graphicsApi\":\"VULKAN\",\"engineMode\":\"VULKAN\",\"useVulkanEngine\":true}");
        assertTrue(vk.contains("Phase 1 OK.") && vk.contains("Phase 2 (surface/swapchain) failed: no window surface created"), vk);
        assertTrue(vk.contains("Vulkan requested but unavailable — running OpenGL.")
                && vk.contains("engine=§cVulkan (Failed — OpenGL active)§r"), vk);
        assertFalse(vk.contains("Phase 2 OK") || vk.contains("Vulkan pipeline is ACTIVE"), vk);
        assertTrue(saved("vulkan").contains("\"engineMode\": \"VULKAN\""), saved("vulkan"));

        String none = run("novulkan", "{\"graphicsApi\":\"AUTO\",\"engineMode\":\"VULKAN\",\"useVulkanEngine\":true}",
                "-Dorg.lwjgl.vulkan.libname=libvulkan-missing.so.1");
        assertTrue(none.contains("createInstance: Could not initialize class org.lwjgl.vulkan.VK") && none.contains("Vulkan FAILED — falling back to OpenGL pipeline"), none);
        assertTrue(none.contains("engine=§cVulkan (Failed — OpenGL active)§r"), none);
        assertTrue(saved("novulkan").contains("\"engineMode\": \"VULKAN\""), saved("novulkan"));
    }
}
