package com.dorvevel.engine.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import org.junit.jupiter.api.Test;

/** The ring-buffer frame index as the world frames advance it. */
class DirectBufferAllocatorTest {

    @Test
    void theRingAdvancesOnceAWorldFrame() throws Exception {
        String log = StandInRun.run("ring-frame", "join\nrun 3\nstatus\nquit\n");
        assertTrue(log.contains(" ringFrame=3 "), log);
    }
}
