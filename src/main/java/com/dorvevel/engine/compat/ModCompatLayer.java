package com.dorvevel.engine.compat;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds out once, at client init, which other mods that change the engine's behaviour are loaded:
 * Iris (FrustumCuller gives entities more headroom) and Entity Culling (FrustumCuller leaves
 * culling to it). Both read false until {@link #detect()} has run.
 */
public final class ModCompatLayer {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/compat");

    private static boolean irisPresent          = false;
    private static boolean entityCullingPresent = false;

    private ModCompatLayer() {}

    public static void detect() {
        FabricLoader loader = FabricLoader.getInstance();
        irisPresent          = loader.isModLoaded("iris");
        entityCullingPresent = loader.isModLoaded("entityculling");
        LOGGER.info("[DorvevelEngine/Compat] Iris={} EntityCulling={}", irisPresent, entityCullingPresent);
    }

    public static boolean isIrisPresent()          { return irisPresent; }
    public static boolean isEntityCullingPresent() { return entityCullingPresent; }
}
