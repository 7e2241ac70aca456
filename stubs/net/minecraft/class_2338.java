// Stand-in for Minecraft's BlockPos (intermediary class_2338) and its Mutable (class_2339).
package net.minecraft;

public class class_2338 {
    protected int x, y, z;

    public class_2338(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int method_10263() { return x; }
    public int method_10264() { return y; }
    public int method_10260() { return z; }

    /** asLong: 26 bits of x, 26 of z, 12 of y, as the game packs them. */
    public long method_10063() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static class class_2339 extends class_2338 {
        public class_2339() { super(0, 0, 0); }
    }
}
