// Stand-in for Minecraft's EndCrystalEntity (intermediary class_1511): an entity of that kind.
package net.minecraft;

public class class_1511 extends class_1297 {
    public class_1511() { super(2.0f, 2.0f); }
}
