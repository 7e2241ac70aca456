package com.dorvevel.engine.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** Entity stacks in the stand-in world: two hostiles share a cell at (2, 64, 10). */
class EntityStackTest {

    @Test
    void theStackedHostilesGetTheirCountLabel() throws Exception {
        Path dir = StandInRun.config("entity-stack", "{\"entityStackRendering\": true}");
        String log = StandInRun.run(dir.getParent(), "join\nrun 3\nstatus\nquit\n");
        assertTrue(log.contains("labels=[×2]"), log);
    }
}
