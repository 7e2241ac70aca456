// Stand-in for Minecraft's BuiltBuffer (intermediary class_9801): vertex and index counts of a mesh.
package net.minecraft;

public class class_9801 {
    private final class_4574 params;

    public class_9801(int vertexCount, int indexCount) { params = new class_4574(vertexCount, indexCount); }

    public class_4574 method_60822() { return params; }

    /** BuiltBuffer.DrawParameters */
    public record class_4574(int comp_750, int comp_751) {}
}
