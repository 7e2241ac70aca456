// Stand-in for Minecraft's MatrixStack (intermediary class_4587): a stack of JOML matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new class_4665(new Matrix4f())); }

    public void method_22903() { stack.push(new class_4665(new Matrix4f(stack.peek().matrix))); }
    public void method_22904(double x, double y, double z) { stack.peek().matrix.translate((float) x, (float) y, (float) z); }
    public void method_22905(float x, float y, float z) { stack.peek().matrix.scale(x, y, z); }
    public class_4665 method_23760() { return stack.peek(); }
    public void method_22909() { stack.pop(); }
    public boolean method_22911() { return stack.size() == 1; }
    public void method_34426() { stack.peek().matrix.identity(); }

    /** MatrixStack.Entry */
    public static final class class_4665 {
        /**
         * Holds only the position matrix; the game's entry also keeps a normal matrix that scale
         * updates.
         */
        private final Matrix4f matrix;

        class_4665(Matrix4f matrix) { this.matrix = matrix; }

        public Matrix4f method_23761() { return matrix; }
    }
}
