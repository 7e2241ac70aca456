package com.dorvevel.engine.mixin.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import org.junit.jupiter.api.Test;

/** Lightmap memoization and the GUI render-state guard in one stand-in run. */
class RenderJobsRunTest {

    @Test
    void lightmapSkipsUnchangedFramesAndScreensLeaveTheGuardsState() throws Exception {
        // The title screen's frame: blend on before its render, depth test back on after it.
        // In the world the time of day stands still until the server sets it, yet the lightmap is
        // updated once a tick: 6 uploads in the 36 frames of 6 ticks, none in the 30 between them.
        String log = StandInRun.run("render-jobs", "{\"lightMapMemoize\":true}",
                "frames 1\nstatus\njoin\nrun 3\nserver time 18000\nframes 30\nrun 3\nstatus\nquit\n");
        assertTrue(log.contains(" glBlend=true glDepthTest=true "), log);
        assertTrue(log.contains(" lightmapUploads=6 "), log);
    }
}
