package com.dorvevel.engine.mixin.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * F3 in the stand-in client on this Vulkan-capable host: an OpenGL session keeps the game's GL strings and
 * renderer line; with Vulkan active (lavapipe, a GLFW_NO_API window) the left and right text are rewritten
 * and the update line shows, with the update check pointed at a local server.
 */
class DebugHudRunTest {

    @Test
    void openGlSessionShowsTheRealGlStrings() throws Exception {
        String log = StandInRun.run("debug-hud-gl", "f3\nf3text\nquit\n");
        assertTrue(log.contains("F3 L: [Fabric] Active renderer: IndigoRenderer\n")
                && log.contains("F3 R: Display: 854x480 (Mesa") && log.contains("F3 R: 4.5 (Core Profile) Mesa")
                && !log.contains("F3 R: Tier:"), log);
    }

    @Test
    void vulkanSessionRewritesF3AndShowsTheUpdateLine() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest_version.txt", ex -> {
            byte[] b = "8.3.1\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String log;
        try {
            log = StandInRun.run("debug-hud", "{\"engineMode\":\"VULKAN\",\"useVulkanEngine\":true}",
                    "run 20\nf3\nf3text\npng f3.png\nquit\n", "-Dstandin.noApi=true",
                    "-Dcloudeengine.updateUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/latest_version.txt");
        } finally {
            server.stop(0);
        }
        assertTrue(log.contains("F3 L: [DorvevelEngine] Tier: Pro  |  llvmpipe")
                && log.contains("F3 R: Display: 854x480 (DorvevelEngine Vulkan 1.3)\nF3 R: llvmpipe (LLVM")
                && log.contains("F3 R: Vulkan 1.3 — DorvevelEngine\n"), log);
        assertTrue(log.contains("F3 R: Tier: Pro  |  Vulkan 1.3\n") && log.contains("F3 R: §e[DorvevelEngine] Update: 8.3.1 available§r"), log);
    }
}
