// Stand-in for Minecraft's AnimalEntity (intermediary class_1429): an entity of that kind.
package net.minecraft;

public class class_1429 extends class_1297 {
    public class_1429() { super(0.9f, 1.4f); }
}
