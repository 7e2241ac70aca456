package com.dorvevel.engine.perf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;

import org.junit.jupiter.api.Test;

/** The particle checks, counters and reducer, run in the stand-in client. */
class ParticlesRunTest {

    @Test
    void particlesOutOfViewAreCulledAndTheReducerForcesMinimal() throws Exception {
        // 8 particles a tick in a ring around the player, 3 of them in view; each is kept 19 ticks.
        // Leaving the world clears them, and the count starts again.
        String log = StandInRun.run("particles",
                "{\"particleOptimizer\":true,\"particleMaxCount\":100,\"particleReducer\":true}",
                "join\nframes 1\nticks 60\nleave\njoin\nframes 1\nticks 60\nstatus\nquit\n");
        assertTrue(log.contains(" particles=57 particlesMode=MINIMAL "), log);
    }
}
