package com.dorvevel.engine.mixin.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import org.junit.jupiter.api.Test;

/** The chunk rebuild throttle on the stand-in world's 25 built chunks, rebuilt each frame. */
class ChunkRebuildThrottleTest {

    @Test
    void rebuildsStopAtThePerTickLimit() throws Exception {
        // 3 ticks of 10 rebuilds; the 2 frames after the last tick find its 10 used up.
        String log = StandInRun.run("chunk-throttle", "{\"chunkRenderOptimizer\": true, \"chunkRebuildPerTickLimit\": 10}",
                "join\nrun 3\nframes 2\nstatus\nquit\n");
        assertTrue(log.contains(" chunkRebuilds=30 "), log);
    }
}
