// Stand-in for Minecraft's InGameHud (intermediary class_329): draws the F3 text when it is shown.
package net.minecraft;

import java.util.List;

public class class_329 {
    public final class_340 debugHud = new class_340();
    public boolean showDebug;

    public void render(class_332 ctx, class_9779 tickCounter) {
        if (!showDebug) return;
        List<String> left = debugHud.getLeftText();
        for (int i = 0; i < left.size(); i++) ctx.method_25303(null, left.get(i), 2, 2 + i * 9, 0xFFE0E0E0);
    }
}
