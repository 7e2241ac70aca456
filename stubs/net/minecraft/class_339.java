// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a box with a label.
package net.minecraft;

public abstract class class_339 implements class_364 {
    protected int x, y, width, height;
    protected class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public class_2561 method_25369() { return message; }
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }

    /**
     * The bounds alone decide a hit here; Minecraft's ClickableWidget also requires the widget to
     * be active and visible.
     */
    public boolean isMouseOver(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }
}
