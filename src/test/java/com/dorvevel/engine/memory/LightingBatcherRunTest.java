/*
 * Joins a world, sets two blocks on the server, runs 30 frames and one tick, and expects the
 * status line to report that no light updates are still pending.
 */
package com.dorvevel.engine.memory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;

import org.junit.jupiter.api.Test;

class LightingBatcherRunTest {

    @Test
    void rerenderedBlocksAreDrainedOnTheNextTick() throws Exception {
        String log = StandInRun.run("lighting", "{}",
                "join\nserver block 1 64 1\nserver block 2 64 1\nframes 30\nticks 1\nstatus\nquit\n");
        assertTrue(log.contains(" lightPending=0"), log);
    }
}
