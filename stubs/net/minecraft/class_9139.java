// Stand-in for Minecraft's PacketCodec (intermediary class_9139): turns bytes into a value.
package net.minecraft;

public interface class_9139<B, V> {
    V decode(B buf);

    /** unit: every decode gives the one value. */
    static <B, V> class_9139<B, V> method_56431(V value) { return buf -> value; }
}
