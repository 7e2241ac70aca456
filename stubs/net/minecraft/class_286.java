// Stand-in for Minecraft's BufferRenderer (intermediary class_286): counts meshes drawn.
package net.minecraft;

public class class_286 {
    public static int drawn;

    public static void draw(class_9801 buffer) { drawn++; }
}
