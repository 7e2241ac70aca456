// Stand-in for Minecraft's LightmapTextureManager (intermediary class_765): counts lightmap uploads.
package net.minecraft;

public class class_765 {
    public int uploads;

    public void update(float tickDelta) { uploads++; }
}
