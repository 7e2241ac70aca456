// Stand-in for Minecraft's ChunkBuilder (intermediary class_846) and its BuiltChunk (class_851).
package net.minecraft;

public class class_846 {
    public static class class_851 {
        public int rebuilds;
        public class_2338 origin = new class_2338(0, 0, 0);

        public void rebuild() { rebuilds++; }

        /** getOrigin */
        public class_2338 method_3670() { return origin; }
    }
}
