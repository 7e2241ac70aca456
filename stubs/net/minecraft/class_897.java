// Stand-in for Minecraft's EntityRenderer (intermediary class_897): not a renderer; it counts what
// it was asked to draw.
package net.minecraft;

public class class_897<T extends class_1297, S extends class_10017> {
    public int rendered;

    public void render(S state, class_4587 matrices, class_4597 consumers, int light) { rendered++; }
}
