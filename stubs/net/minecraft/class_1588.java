// Stand-in for Minecraft's HostileEntity (intermediary class_1588): an entity of that kind.
package net.minecraft;

public class class_1588 extends class_1297 {
    public class_1588() { super(0.6f, 1.95f); }
}
