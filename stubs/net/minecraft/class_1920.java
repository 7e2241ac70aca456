// Stand-in for Minecraft's BlockRenderView (intermediary class_1920): a world blocks are drawn from.
package net.minecraft;

public interface class_1920 {}
