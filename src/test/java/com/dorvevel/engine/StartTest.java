package com.dorvevel.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start: the stand-in client loads the mod as Fabric would and runs it through a world. */
class StartTest {

    @Test
    void runsFromBannerToReadyThroughAWorldToShutdown() throws Exception {
        String log = StandInRun.run("start", "run 2\njoin\nrun 3\nleave\nquit\n");
        int banner = log.indexOf("Standalone Vulkan Rendering Engine");
        int ready = log.indexOf("[DorvevelEngine] READY");
        int joined = log.indexOf("joined 127.0.0.1:");
        int shutdown = log.indexOf("shutdown complete.");
        assertTrue(banner >= 0 && banner < ready && ready < joined && joined < shutdown, log);
        assertTrue(log.contains("entities=12 blockEntities=5 chunks=25") && log.endsWith("stopped\n"), log);
    }
}
