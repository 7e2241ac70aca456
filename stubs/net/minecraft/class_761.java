// Stand-in for Minecraft's WorldRenderer (intermediary class_761): counts reloads.
package net.minecraft;

public class class_761 {
    public int reloads;

    /** reload */
    public void method_3279() { reloads++; }
}
