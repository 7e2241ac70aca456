// Stand-in for Minecraft's LightUpdateS2CPacket (intermediary class_2676).
package net.minecraft;

public record class_2676(int method_11558, int method_11554) {}
