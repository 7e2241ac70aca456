package com.dorvevel.engine.mixin.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import org.junit.jupiter.api.Test;

/** The chunk frustum culler on the stand-in world's 25 built chunks, the camera looking along +z. */
class ChunkCullRunTest {

    @Test
    void chunksOutsideTheViewAreNotDrawn() throws Exception {
        String log = StandInRun.run("chunk-cull", "{\"chunkFrustumCulling\":true}", "join\nrun 1\nstatus\nquit\n");
        assertTrue(log.contains(" chunksDrawn=19 "), log);
    }
}
