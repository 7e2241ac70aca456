package com.dorvevel.engine.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import org.junit.jupiter.api.Test;

/** Entity stacks in the stand-in world: two hostiles share a cell at (2, 64, 10), three animals are added at (10, 64, 30). */
class EntityStackTest {

    @Test
    void eachStackGetsOneLabelWithItsFullCount() throws Exception {
        String animals = "server entity animal 10 64 30\nserver entity animal 10.2 64 30.2\nserver entity animal 10.4 64 30.4\n";
        String log = StandInRun.run("entity-stack", "{\"entityStackRendering\": true}", "join\n" + animals + "sleep 200\nrun 3\nstatus\nquit\n");
        assertTrue(log.contains("labels=[×2, ×3]") || log.contains("labels=[×3, ×2]"), log);
    }
}
