package com.dorvevel.engine.render.light;

import net.minecraft.class_1920;

/**
 * DorvevelEngineLightEngine — opens the light pipeline for each chunk section build.
 */
public final class DorvevelEngineLightEngine {

    private static final DorvevelEngineLightEngine INSTANCE = new DorvevelEngineLightEngine();

    /**
     * Sections are built on several worker threads at once, so each thread has its own pipeline
     * and a build never sees the section another thread opened.
     */
    private final ThreadLocal<LightPipeline> pipeline = ThreadLocal.withInitial(LightPipeline::new);

    private DorvevelEngineLightEngine() {}

    public static DorvevelEngineLightEngine get() {
        return INSTANCE;
    }

    /** Starts the section at the given origin; it stays open until the next beginSection. */
    public void beginSection(class_1920 world, int x, int y, int z) {
        LightPipeline p = pipeline.get();
        p.world = world;
        p.originX = x;
        p.originY = y;
        p.originZ = z;
    }

    /** The pipeline of the section this thread opened last. */
    public LightPipeline getActivePipeline() {
        return pipeline.get();
    }
}
