// Stand-in for Minecraft's BlockEntityRenderer (intermediary class_827): its render distance in
// blocks, 64 by default.
package net.minecraft;

public interface class_827<T extends class_2586> {
    default int getRenderDistance() { return 64; }
}
