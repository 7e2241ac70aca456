// Stand-in for Minecraft's Camera (intermediary class_4184): a position and a view direction.
package net.minecraft;

public class class_4184 {
    public double x, y, z;
    public float yaw, pitch;

    public class_243 method_19326() { return new class_243(x, y, z); }
    public float method_19330() { return yaw; }
    public float method_19329() { return pitch; }
}
