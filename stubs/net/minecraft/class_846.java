// Stand-in for Minecraft's ChunkBuilder (intermediary class_846) and its BuiltChunk (class_851).
package net.minecraft;

public class class_846 {
    public static class class_851 {
        public int rebuilds;

        public void rebuild() { rebuilds++; }
    }
}
