package com.dorvevel.engine;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DorvevelEngine — Common (server+client) entrypoint.
 *
 * Responsibilities:
 *  - Own MOD_ID and LOGGER (shared across all sides)
 */
public class DorvevelEngine implements ModInitializer {

    /**
     * Shared mod identifier. The client entrypoint names its logger with the same literal, so both
     * log under one name.
     */
    public static final String MOD_ID = "cloudeengine";
    public static final Logger LOGGER =
            LoggerFactory.getLogger(MOD_ID);

    /**
     * Common-side init only logs. It runs on both server and client.
     */
    @Override
    public void onInitialize() {
        LOGGER.info("[DorvevelEngine]  — common init.");
    }


}
