package com.dorvevel.engine.mixin.entity;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;

/**
 * SmartEntityOcclusionMixin — leeres Mixin ohne Injektionen.
 */
@Mixin(class_897.class)
public abstract class SmartEntityOcclusionMixin<T extends class_1297, S extends class_10017> {
}
