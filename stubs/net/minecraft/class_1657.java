// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): an entity of that kind.
package net.minecraft;

public class class_1657 extends class_1297 {
    public class_1657() { super(0.6f, 1.8f); }
}
