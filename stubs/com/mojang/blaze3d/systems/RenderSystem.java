// Stand-in for Minecraft's RenderSystem (com.mojang.blaze3d.systems): not a renderer. It sets the
// GL state the calls name on the current context (none on a GLFW_NO_API stand-in window) and
// records the shader textures it is given, with the GL names of the textures loaded under each id.
package com.mojang.blaze3d.systems;

import net.minecraft.class_1041;
import net.minecraft.class_2960;
import org.lwjgl.opengl.GL11C;

public final class RenderSystem {
    public static final class_2960[] SHADER_TEXTURES = new class_2960[12];
    public static final java.util.Map<class_2960, Integer> TEXTURE_IDS = new java.util.HashMap<>();
    public static boolean initialized;

    private RenderSystem() {}

    public static void initRenderer(int debugVerbosity, boolean sync) { initialized = true; }

    public static void replayQueue() {}

    public static void shutdownRenderer() { initialized = false; }

    public static void enableBlend() { if (!class_1041.NO_API) GL11C.glEnable(GL11C.GL_BLEND); }
    public static void defaultBlendFunc() { if (!class_1041.NO_API) GL11C.glBlendFunc(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA); }
    public static void disableDepthTest() { if (!class_1041.NO_API) GL11C.glDisable(GL11C.GL_DEPTH_TEST); }
    public static void enableDepthTest() { if (!class_1041.NO_API) GL11C.glEnable(GL11C.GL_DEPTH_TEST); }
    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { if (!class_1041.NO_API) GL11C.glColorMask(r, g, b, a); }
    public static void disableCull() { if (!class_1041.NO_API) GL11C.glDisable(GL11C.GL_CULL_FACE); }
    public static void enableCull() { if (!class_1041.NO_API) GL11C.glEnable(GL11C.GL_CULL_FACE); }
    public static void disableScissor() { if (!class_1041.NO_API) GL11C.glDisable(GL11C.GL_SCISSOR_TEST); }

    public static void setShaderTexture(int unit, class_2960 id) { SHADER_TEXTURES[unit] = id; }

    /** The GL name of the texture set on the unit, from the textures loaded under each id (the game's TextureManager). */
    public static int getShaderTexture(int unit) { return TEXTURE_IDS.getOrDefault(SHADER_TEXTURES[unit], 0); }
}
