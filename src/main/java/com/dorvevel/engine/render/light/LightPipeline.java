package com.dorvevel.engine.render.light;

import net.minecraft.class_1920;

/**
 * The light pipeline a chunk section is lit with. It holds the section
 * {@link DorvevelEngineLightEngine#beginSection} opened: the world view light is sampled from and
 * the section origin.
 */
public final class LightPipeline {

    class_1920 world;
    int originX, originY, originZ;

    LightPipeline() {}
}
