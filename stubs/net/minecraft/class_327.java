// Stand-in for Minecraft's TextRenderer (intermediary class_327): measures text at a fixed 6 px a
// character; drawing into a vertex consumer only records the string (no renderer here).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class class_327 {
    /** Strings drawn in world space since the last clear, for the host to report. */
    public final List<String> worldLabels = new ArrayList<>();

    public static int width(String s) { return s == null ? 0 : s.length() * 6; }

    public int method_1727(String s) { return width(s); }

    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 consumers, class_6415 layerType, int background, int light) {
        worldLabels.add(text);
        return (int) x + width(text);
    }

    /** TextRenderer.TextLayerType */
    public enum class_6415 {
        field_33993, // NORMAL
        field_33994  // SEE_THROUGH
    }
}
