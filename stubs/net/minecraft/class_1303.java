// Stand-in for Minecraft's ExperienceOrbEntity (intermediary class_1303): an entity of that kind.
package net.minecraft;

public class class_1303 extends class_1297 {
    public class_1303() { super(0.5f, 0.5f); }
}
