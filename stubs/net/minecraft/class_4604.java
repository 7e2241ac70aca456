// Stand-in for Minecraft's Frustum (intermediary class_4604): sees every box, so only the mod's
// chunk culler decides which built chunks are drawn.
package net.minecraft;

public class class_4604 {
    /** isVisible(Box) */
    public boolean method_23093(class_238 box) { return true; }
}
