// Stand-in for Minecraft's AbstractDecorationEntity (intermediary class_1530): an entity of that kind.
package net.minecraft;

public class class_1530 extends class_1297 {
    public class_1530() { super(0.5f, 0.5f); }
}
