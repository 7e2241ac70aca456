// Stand-in for Minecraft's ButtonWidget (intermediary class_4185) and its builder: a labelled box
// that runs its action when clicked.
package net.minecraft;

import java.util.function.Consumer;

public class class_4185 extends class_339 {
    private final Consumer<class_4185> onPress;

    private class_4185(int x, int y, int w, int h, class_2561 message, Consumer<class_4185> onPress) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, Consumer<class_4185> onPress) {
        return new class_7840(message, onPress);
    }

    public void onPress() { onPress.accept(this); }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button != 0 || !isMouseOver(mx, my)) return false;
        // Runs the action with no click sound and no active or visible check, both of which the
        // game's button has.
        onPress();
        return true;
    }

    @Override
    public void render(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(x, y, x + width, y + height, isMouseOver(mouseX, mouseY) ? 0xFF707070 : 0xFF505050);
        String s = message.getString();
        ctx.method_25303(null, s, x + (width - class_327.width(s)) / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    /** ButtonWidget.Builder */
    public static final class class_7840 {
        private final class_2561 message;
        private final Consumer<class_4185> onPress;
        private int x, y, w = 150, h = 20;

        class_7840(class_2561 message, Consumer<class_4185> onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int w, int h) {
            this.x = x; this.y = y; this.w = w; this.h = h;
            return this;
        }

        public class_4185 method_46431() { return new class_4185(x, y, w, h, message, onPress); }
    }
}
