package com.dorvevel.engine.mixin.render;

import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty mixin on {@code class_761} (WorldRenderer); it currently injects nothing.
 */
@Mixin(class_761.class)
public abstract class ChunkCullMixin {}
