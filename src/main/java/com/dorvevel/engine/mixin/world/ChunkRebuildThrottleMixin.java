package com.dorvevel.engine.mixin.world;

import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Mixin on a chunk builder inner class; it currently has no injections.
 */
@Mixin(class_846.class_851.class)
public abstract class ChunkRebuildThrottleMixin {
}
