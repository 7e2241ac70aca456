// Stand-in for Minecraft's WorldRenderer (intermediary class_761): counts reloads and keeps the
// built chunks the frustum sees, each frame.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_761 {
    public int reloads;
    public final List<class_846.class_851> builtChunks = new ArrayList<>();
    public final List<class_846.class_851> visibleChunks = new ArrayList<>();

    /** reload */
    public void method_3279() { reloads++; }

    /** applyFrustum: keeps the built chunks whose 16-block box the frustum sees. */
    public void method_34810(class_4604 frustum) {
        visibleChunks.clear();
        for (class_846.class_851 c : builtChunks) {
            class_2338 o = c.method_3670();
            if (frustum.method_23093(new class_238(o.x, o.y, o.z, o.x + 16, o.y + 16, o.z + 16))) visibleChunks.add(c);
        }
    }
}
