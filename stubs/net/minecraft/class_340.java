// Stand-in for Minecraft's DebugHud (intermediary class_340): the F3 screen's left and right text
// (the right text with the GL strings through GlUtil).
package net.minecraft;

import com.mojang.blaze3d.platform.GlUtil;
import java.util.ArrayList;
import java.util.List;

public class class_340 {
    public List<String> getLeftText() {
        List<String> l = new ArrayList<>();
        l.add("Minecraft (stand-in)");
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1724 != null) {
            l.add(String.format("XYZ: %.3f / %.3f / %.3f", mc.field_1724.method_23317(),
                    mc.field_1724.method_23318(), mc.field_1724.method_23321()));
        }
        l.add("[Fabric] Active renderer: IndigoRenderer"); // added by Fabric API's renderer (Indigo)
        return l;
    }

    public List<String> getRightText() {
        List<String> l = new ArrayList<>();
        l.add("Java: " + System.getProperty("java.version"));
        l.add("Mem: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576 + "MB");
        // The GL strings, as the game's F3 shows them: a blank line, Display with the vendor, then
        // the renderer and the version.
        class_1041 w = class_310.method_1551().window;
        l.add("");
        l.add(String.format("Display: %dx%d (%s)", w.method_4489(), w.method_4506(), GlUtil.getVendor()));
        l.add(GlUtil.getRenderer());
        l.add(GlUtil.getOpenGLVersion());
        return l;
    }
}
