// Stand-in for Minecraft's ColorResolver (intermediary class_6539).
package net.minecraft;

public interface class_6539 {}
