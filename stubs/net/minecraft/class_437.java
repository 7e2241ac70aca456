// Stand-in for Minecraft's Screen (intermediary class_437): holds its widgets, hands them mouse and
// key events, draws them, and closes on Escape. init(client, w, h) takes the size from its
// arguments, as the game's does.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364 {
    protected final class_2561 title;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) { this.title = title; }

    /** init(client, width, height) */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    /** init */
    protected void method_25426() {}

    /** render: draws the children. */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        for (class_364 c : List.copyOf(children)) c.render(ctx, mouseX, mouseY, delta);
    }

    /** renderBackground */
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    public <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public void method_37066(class_364 child) { children.remove(child); }

    public void method_37067() { children.clear(); }

    public List<? extends class_364> method_25396() { return children; }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        boolean hit = false;
        // Once a child takes the click, later ones get none, as in the game; this screen keeps no
        // focused child or dragging state.
        for (class_364 c : List.copyOf(children)) {
            if (!hit && c.method_25402(mx, my, button)) hit = true;
            else if (c instanceof class_342 f) f.focused = false;
        }
        return hit;
    }

    /** mouseDragged */
    public boolean method_25403(double mx, double my, int button, double dx, double dy) { return false; }

    /** mouseReleased */
    public boolean method_25406(double mx, double my, int button) { return false; }

    /** mouseScrolled */
    public boolean method_25401(double mx, double my, double horizontal, double vertical) { return false; }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Offered to each child in turn; the game's screen sends it only to the focused element.
        for (class_364 c : List.copyOf(children)) if (c.method_25400(chr, modifiers)) return true;
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) { // 256 = GLFW_KEY_ESCAPE
            method_25419();
            return true;
        }
        // Every child is tried again, where the game's sends keys to the focused element.
        for (class_364 c : List.copyOf(children)) if (c.method_25404(keyCode, scanCode, modifiers)) return true;
        return false;
    }

    /** close */
    public void method_25419() { field_22787.method_1507(null); }

    /** removed */
    public void method_25432() {}

    /** shouldCloseOnEsc */
    public boolean method_25422() { return true; }

    /** shouldPause */
    public boolean method_25421() { return true; }
}
