package com.dorvevel.engine.perf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The per-tick work of ClientTickMixin, run in the stand-in client on a stand-in server. */
class TickWorkRunTest {

    @Test
    void joinSmoothingServerStrainAndTheFpsControllerDegradeAndRestore() throws Exception {
        String config = "{\"aggressiveFpsPush\":true,\"dynamicFpsController\":true,\"dynamicFpsLowThreshold\":50,\"joinRenderSmooth\":true,"
                + "\"predictiveChunks\":true,\"highRenderDistanceMode\":true,"
                + "\"memoryOptimizer\":true,\"memoryCheckIntervalTicks\":1,\"memoryGcThreshold\":0}";
        // The player steps 16 blocks in one tick; then 60 frames of 40 ms each bring the FPS down.
        String log = StandInRun.run("tick-work", config, "join\nstatus\nserver player 16 64 0 0\nrun 100\nstatus\n"
                + "sleep 40\nframes 1\n".repeat(60) + "ticks 1\nstatus\nticks 20\nstatus\nrun 130\nstatus\nquit\n");
        List<String> status = log.lines().filter(l -> l.startsWith("status ")).toList();
        assertTrue(log.contains("FPS cap → 260") && log.contains("High render distance mode on")
                && log.contains("suggesting GC") && status.size() == 5, log);
        assertTrue(status.get(0).contains(" viewDistance=4 "), status.get(0));
        // The join smoother lowers the view distance to 4 and restores it; the player heads for column 21,0.
        assertTrue(status.get(1).contains(" viewDistance=12 ") && status.get(1).contains(" server=true ")
                && status.get(1).contains(" predicted=21,0 "), status.get(1));
        // The FPS falls far below the server window's floor, then the controller degrades and restores.
        assertTrue(status.get(2).contains(" strain=3 "), status.get(2));
        assertTrue(status.get(3).contains(" viewDistance=10 "), status.get(3));
        assertTrue(status.get(4).contains(" viewDistance=12 "), status.get(4));
    }
}
