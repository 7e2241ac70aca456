/*
 * Keeps a static, unsynchronised record of blend, depth-test, shader and VAO state and skips
 * assignments that repeat the current value. invalidate makes the next setBlend and setDepthTest
 * calls take effect. It also resets the bound ids to -1, so any later id counts as a change.
 */
package com.dorvevel.engine.util;

public final class GpuStateCache {

    private static boolean blendEnabled = false;
    private static boolean blendDirty   = true;

    private static boolean depthTest    = true;
    private static boolean depthDirty   = true;

    private static int boundShader = -1;
    private static int boundVao    = -1;

    private GpuStateCache() {}

    public static void invalidate() {
        blendDirty      = true;
        depthDirty      = true;
        boundShader     = -1;
        boundVao        = -1;
    }

    public static void setBlend(boolean enable) {
        // The dirty flag makes the first call after invalidate write even when the stored value
        // already matches.
        if (blendDirty || blendEnabled != enable) {
            blendEnabled = enable;
            blendDirty   = false;
        }
    }

    public static void setDepthTest(boolean enable) {
        if (depthDirty || depthTest != enable) {
            depthTest  = enable;
            depthDirty = false;
        }
    }

    public static void bindShader(int id) {
        if (boundShader != id) boundShader = id;
    }

    public static void bindVao(int id) {
        if (boundVao != id) boundVao = id;
    }

    public static int     getBoundShader()      { return boundShader; }
    public static int     getBoundVao()         { return boundVao; }
    public static boolean isBlendEnabled()      { return blendEnabled; }
    public static boolean isDepthTestEnabled()  { return depthTest; }
}
