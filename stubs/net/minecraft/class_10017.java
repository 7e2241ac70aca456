// Stand-in for Minecraft's EntityRenderState (intermediary class_10017): what a renderer draws.
package net.minecraft;

public class class_10017 {
    public double x, y, z;
}
