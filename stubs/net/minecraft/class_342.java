// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): a one-line text box that takes
// typed characters and Backspace while focused and tells its listener of each change.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private class_2561 placeholder;
    private Consumer<String> listener;
    public boolean focused;

    public class_342(class_327 textRenderer, int x, int y, int w, int h, class_2561 message) {
        super(x, y, w, h, message);
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }
    public void method_1858(boolean drawsBackground) { this.drawsBackground = drawsBackground; }
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }
    public void method_1863(Consumer<String> listener) { this.listener = listener; }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (listener != null) listener.accept(this.text);
    }

    public String getText() { return text; }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        focused = isMouseOver(mx, my);
        return focused;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!focused || text.length() >= maxLength) return false;
        // Appends at the end; the game's field inserts at its cursor.
        method_1852(text + chr);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!focused || keyCode != 259 || text.isEmpty()) return false; // 259 = GLFW_KEY_BACKSPACE
        // Always drops the last character; the game's deletes before the cursor.
        method_1852(text.substring(0, text.length() - 1));
        return true;
    }

    @Override
    public void render(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (drawsBackground) ctx.method_25294(x, y, x + width, y + height, focused ? 0xFF202040 : 0xFF000000);
        boolean empty = text.isEmpty() && placeholder != null;
        ctx.method_25303(null, empty ? placeholder.getString() : text, x + 4, y + (height - 8) / 2,
                empty ? 0xFF808080 : 0xFFE0E0E0);
    }
}
