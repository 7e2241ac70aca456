/*
 * Points the checker at a local HttpServer through a system property, then calls the private
 * doCheck by reflection so each check finishes before the status is read. The handler serves
 * whatever status code and body the test last set.
 */
package com.dorvevel.engine.vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/** The update check against a small HTTP server on this machine, named by cloudeengine.updateUrl. */
class UpdateCheckerTest {
    /**
     * These are volatile because the server's handler thread reads them while the test thread
     * changes them between checks.
     */
    private volatile int code;
    private volatile String body;

    @Test
    void reportsUpToDateUpdateAvailableAndError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest_version.txt", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        System.setProperty("cloudeengine.updateUrl",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/latest_version.txt");
        Method check = UpdateChecker.class.getDeclaredMethod("doCheck");
        check.setAccessible(true);
        try {
            // The trailing newline has to be ignored for 8.2.0 to count as up to date.
            code = 200; body = "8.2.0\n";
            check.invoke(null);
            assertEquals(UpdateChecker.Status.UP_TO_DATE, UpdateChecker.getStatus());
            body = "8.3.1";
            check.invoke(null);
            assertEquals(UpdateChecker.Status.UPDATE_AVAILABLE, UpdateChecker.getStatus());
            assertEquals("8.3.1", UpdateChecker.getLatestVersion());
            code = 500;
            check.invoke(null);
            assertEquals(UpdateChecker.Status.ERROR, UpdateChecker.getStatus());
        } finally {
            // Cleared in finally, so later tests see no override and the server stops even when an
            // assertion fails.
            System.clearProperty("cloudeengine.updateUrl");
            server.stop(0);
        }
    }
}
