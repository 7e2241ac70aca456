// Stand-in for Minecraft's VertexFormat (intermediary class_293) and its builder: named elements
// and the vertex size they add up to.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_293 {
    public final Map<String, class_296> elements;
    public final int vertexSize;

    private class_293(Map<String, class_296> elements) {
        this.elements = elements;
        this.vertexSize = elements.values().stream().mapToInt(class_296::byteSize).sum();
    }

    public static class_9803 method_60833() { return new class_9803(); }

    /** VertexFormat.Builder */
    public static final class class_9803 {
        private final Map<String, class_296> elements = new LinkedHashMap<>();

        public class_9803 method_60842(String name, class_296 element) {
            elements.put(name, element);
            return this;
        }

        public class_293 method_60840() { return new class_293(elements); }
    }
}
