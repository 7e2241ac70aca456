/*
 * Checks that ModCompatLayer.detect() reads the loaded mod list afresh on each call, by editing
 * FabricLoader.LOADED_MODS and asserting both presence flags after each detection.
 */
package com.dorvevel.engine.compat;

import static org.junit.jupiter.api.Assertions.*;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModCompatLayerTest {

    @AfterEach
    void tearDown() {
        FabricLoader.LOADED_MODS.remove("iris");
        FabricLoader.LOADED_MODS.remove("entityculling");
        // Detecting again once both ids are gone leaves the flags showing neither mod for the
        // tests that follow.
        ModCompatLayer.detect();
    }

    @Test
    void detectReflectsTheLoadedMods() {
        FabricLoader.LOADED_MODS.add("iris");
        ModCompatLayer.detect();
        assertTrue(ModCompatLayer.isIrisPresent());
        assertFalse(ModCompatLayer.isEntityCullingPresent());

        FabricLoader.LOADED_MODS.remove("iris");
        FabricLoader.LOADED_MODS.add("entityculling");
        ModCompatLayer.detect();
        assertFalse(ModCompatLayer.isIrisPresent());
        assertTrue(ModCompatLayer.isEntityCullingPresent());
    }
}
