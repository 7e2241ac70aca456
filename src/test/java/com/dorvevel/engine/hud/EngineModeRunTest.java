package com.dorvevel.engine.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The engine-mode switch from the Options screen and from the Vulkan tab, and the restart screen, in the stand-in client. */
class EngineModeRunTest {

    @Test
    void eachSwitchSavesTheModeAndAsksForARestart() throws Exception {
        String log = StandInRun.run("engine-mode", "{}", String.join("\n",
                "screen options", "click 20 462",   // Options-screen button: OPENGL -> VULKAN
                "status", "click 420 280",          // Keep Playing
                "status", "click 300 138", "click 503 57",
                "click 748 157",                    // Vulkan tab, + while VULKAN: nothing changes
                "status", "click 672 157",          // - : VULKAN -> OPENGL
                "status", "click 420 310",          // EXIT MINECRAFT
                "status", "quit", ""));
        List<String> screens = log.lines().filter(l -> l.startsWith("status screen="))
                .map(l -> l.substring(14, l.indexOf(' ', 14))).toList();
        assertEquals(List.of("VulkanEngineRestartScreen", "class_429", "DorvevelEngineOptimizationScreen",
                "VulkanEngineRestartScreen"), screens, log);
        // The client stops at EXIT, before the next command.
        assertTrue(!log.substring(log.indexOf("> click 420 310")).contains("> status") && log.contains("stopped"), log);
        String cfg = Files.readString(Path.of("engine-mode", "config", "cloudeengine.json"));
        assertTrue(cfg.contains("\"engineMode\": \"OPENGL\"") && cfg.contains("\"useVulkanEngine\": false"), cfg);
    }
}
