// Stand-in for Minecraft's WindowSettings (intermediary class_543): the window's first size.
package net.minecraft;

public record class_543(int width, int height) {}
