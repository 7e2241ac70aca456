package com.dorvevel.engine.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import org.junit.jupiter.api.Test;

/** The batching counters the per-entity hook feeds while entityBatching is on. */
class EntityBatchingRunTest {

    @Test
    void eachDrawnEntityIsCountedByTheThreeBatchers() throws Exception {
        // 12 entities are drawn; the player and the end crystal leave the hook before batching.
        String log = StandInRun.run("entity-batching", "{\"entityBatching\":true}", "join\nrun 2\nstatus\nquit\n");
        assertTrue(log.contains("entitiesDrawn=24 ") && log.contains(" batchedEntities=10/10/10 "), log);
    }
}
