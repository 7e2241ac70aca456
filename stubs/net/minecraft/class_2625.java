// Stand-in for Minecraft's SignBlockEntity (intermediary class_2625).
package net.minecraft;

public class class_2625 extends class_2586 {
    public class_2625(class_2338 pos) { super(pos); }
}
