package com.dorvevel.engine.mixin.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Block-entity render distance and animation throttle, run in the stand-in client. */
public class WorldMixinsRunTest {

    /** Runs the script with the given config file. */
    public static String run(String name, String config, String script) throws Exception {
        Path dir = StandInRun.config(name, config);
        return StandInRun.run(name, script);
    }

    @Test
    void renderDistanceIsRaisedInBlocks() throws Exception {
        // Block entities lie 6, 40, 50, 100.5 and 120.5 blocks away; the vanilla distance is 64.
        String log = run("be-distance", "{\"extendedBlockEntityRange\":true,\"blockEntityRenderDistance\":110}",
                "join\nframes 1\nstatus\nquit\n");
        assertTrue(log.contains("blockEntitiesDrawn=4 "), log);
    }

    @Test
    void throttledSpritesAllStillAnimate() throws Exception {
        String log = run("anim-throttle", "{\"animationThrottling\":true}", "ticks 8\nstatus\nquit\n");
        assertTrue(log.contains("animFrames=[2, 2, 2, 2]"), log);
    }
}
