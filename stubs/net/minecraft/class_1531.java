// Stand-in for Minecraft's ArmorStandEntity (intermediary class_1531): an entity of that kind.
package net.minecraft;

public class class_1531 extends class_1297 {
    public class_1531() { super(0.5f, 1.975f); }
}
