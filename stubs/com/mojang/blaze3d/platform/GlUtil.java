// Stand-in for Minecraft's GlUtil (com.mojang.blaze3d.platform): the GL strings of the current
// context.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11C;

public final class GlUtil {
    private GlUtil() {}

    public static String getVendor() { return GL11C.glGetString(GL11C.GL_VENDOR); }

    public static String getRenderer() { return GL11C.glGetString(GL11C.GL_RENDERER); }

    public static String getOpenGLVersion() { return GL11C.glGetString(GL11C.GL_VERSION); }
}
