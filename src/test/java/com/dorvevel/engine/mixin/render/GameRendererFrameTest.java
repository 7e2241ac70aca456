package com.dorvevel.engine.mixin.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import org.junit.jupiter.api.Test;

/** The per-frame engine work GameRendererMixin runs at the end of each world frame. */
class GameRendererFrameTest {

    @Test
    void slowFramesCapTheMaxFpsOption() throws Exception {
        // Every frame is slower than a 0 ms limit, so the thermal guard caps max FPS (260) at 30.
        String log = StandInRun.run("frame-work",
                "{\"thermalGuard\":true,\"thermalThresholdMs\":0,\"thermalCapFps\":30}", "join\nrun 1\nstatus\nquit\n");
        assertTrue(log.contains("capping at 30 fps") && log.contains(" maxFps=30 "), log);
    }
}
