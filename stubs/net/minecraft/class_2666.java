// Stand-in for Minecraft's UnloadChunkS2CPacket (intermediary class_2666).
package net.minecraft;

public record class_2666(class_1923 comp_1726) {}
