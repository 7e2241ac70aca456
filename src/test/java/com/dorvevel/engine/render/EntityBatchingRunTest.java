package com.dorvevel.engine.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.util.VulkanInstance;
import net.minecraft.class_1588;
import org.junit.jupiter.api.Test;

/** The batching counters the per-entity hook feeds while entityBatching is on. */
class EntityBatchingRunTest {

    @Test
    void eachDrawnEntityIsCountedByTheThreeBatchers() throws Exception {
        // 12 entities are drawn; the player and the end crystal leave the hook before batching.
        String log = StandInRun.run("entity-batching", "{\"entityBatching\":true}", "join\nrun 2\nstatus\nquit\n");
        assertTrue(log.contains("entitiesDrawn=24 ") && log.contains(" batchedEntities=10/10/10 "), log);
    }

    @Test
    void aFlushOfAnEmptyReadSlotSubmitsNoDraw() {
        DorvevelEngineConfig cfg = new DorvevelEngineConfig();
        cfg.entityBatching = true;
        DorvevelEngineConfig.set(cfg);
        VulkanInstance.beginFrame();
        VulkanEntityRenderer.beginFrame();
        // The first frame of a new entity class: the slot it would draw from, last frame's, is empty.
        VulkanEntityRenderer.submitEntity(new class_1588() {}, 100.0);
        VulkanEntityRenderer.onDrawBufferFlush(0);
        assertFalse(VulkanInstance.isVulkanRenderActive());
    }
}
