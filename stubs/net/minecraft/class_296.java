// Stand-in for Minecraft's VertexFormatElement (intermediary class_296), with its component Type
// (class_297) and Usage (class_298).
package net.minecraft;

public record class_296(int id, int uvIndex, class_296.class_297 type, class_296.class_298 usage, int count) {
    public enum class_297 {
        field_1625(2), // SHORT
        field_1622(2), // USHORT
        field_1624(1); // UBYTE

        public final int size;

        class_297(int size) { this.size = size; }
    }

    public enum class_298 {
        field_1633, // POSITION
        field_1636, // UV
        field_1632  // COLOR
    }

    public int byteSize() { return type.size * count; }
}
