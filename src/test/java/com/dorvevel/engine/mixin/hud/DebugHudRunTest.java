package com.dorvevel.engine.mixin.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** F3 in the stand-in client on this Vulkan-capable host: the GL strings and the update line, with the update check pointed at a local server. */
class DebugHudRunTest {

    @Test
    void f3ShowsTheEngineStringsAndTheUpdateLine() throws Exception {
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
            log = StandInRun.run(Files.createDirectories(Path.of("debug-hud").toAbsolutePath()),
                    "run 20\nf3\nf3text\npng f3.png\nquit\n",
                    "-Dcloudeengine.updateUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/latest_version.txt");
        } finally {
            server.stop(0);
        }
        assertTrue(log.contains("F3 R: Display: 854x480 (DorvevelEngine Vulkan 1.1)\n"
                + "F3 R: DorvevelEngine Vulkan Engine\n"
                + "F3 R: Vulkan 1.1 — DorvevelEngine\n"), log);
        assertTrue(log.contains("F3 R: Tier: ") && log.contains("F3 R: §e[DorvevelEngine] Update: 8.3.1 available§r"), log);
    }
}
