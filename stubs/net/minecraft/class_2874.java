// Stand-in for Minecraft's DimensionType (intermediary class_2874): sky light and ambient light.
package net.minecraft;

public record class_2874(boolean comp_642, float comp_656) {}
