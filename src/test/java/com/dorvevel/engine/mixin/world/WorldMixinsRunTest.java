package com.dorvevel.engine.mixin.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;

import org.junit.jupiter.api.Test;

/** Block-entity render distance and animation throttle, run in the stand-in client. */
class WorldMixinsRunTest {

    @Test
    void renderDistanceIsRaisedInBlocks() throws Exception {
        // Block entities lie 6, 40, 50, 100.5 and 120.5 blocks away; the vanilla distance is 64.
        String log = StandInRun.run("be-distance", "{\"extendedBlockEntityRange\":true,\"blockEntityRenderDistance\":110}",
                "join\nframes 1\nstatus\nquit\n");
        assertTrue(log.contains("blockEntitiesDrawn=4 "), log);
    }

    @Test
    void throttledSpritesAnimateAtHalfRate() throws Exception {
        // Each tick calls tick() on every sprite, which calls tick(II), which calls upload(II).
        String log = StandInRun.run("anim-throttle", "{\"animationThrottling\":true}", "ticks 8\nstatus\nquit\n");
        assertTrue(log.contains("animFrames=[4, 4, 4, 4]"), log);
    }
}
