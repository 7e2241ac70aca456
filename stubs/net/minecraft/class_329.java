// Stand-in for Minecraft's InGameHud (intermediary class_329): draws the F3 left and right text.
package net.minecraft;

import java.util.List;

public class class_329 {
    public final class_340 debugHud = new class_340();
    public boolean showDebug;

    public void render(class_332 ctx, class_9779 tickCounter) {
        if (!showDebug) return;
        List<String> left = debugHud.getLeftText();
        for (int i = 0; i < left.size(); i++) ctx.method_25303(null, left.get(i), 2, 2 + i * 9, 0xFFE0E0E0);
        List<String> right = debugHud.getRightText(); // right-aligned; a null line is blank
        for (int i = 0; i < right.size(); i++) if (right.get(i) != null) ctx.method_25303(null, right.get(i), ctx.image.getWidth() - 2 - class_327.width(right.get(i)), 2 + i * 9, 0xFFE0E0E0);
    }
}
