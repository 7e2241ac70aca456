// Stand-in for Minecraft's BannerBlockEntity (intermediary class_2573).
package net.minecraft;

public class class_2573 extends class_2586 {
    public class_2573(class_2338 pos) { super(pos); }
}
