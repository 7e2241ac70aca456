/*
 * Installs a config with vertexPacking on, opens the settings screen at 854x480, switches to the
 * Stats tab and looks for the stride row among every string drawn. The expected value is built
 * from VertexPacker.getStride() at assert time, so the row must show the packer's current stride
 * and not a fixed number.
 */
package com.dorvevel.engine.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.render.VertexPacker;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Stats tab's "Vertex Stride" row against the stride VertexPacker uses. */
class VertexStrideRowTest {

    /**
     * Installs fresh defaults so that the vertexPacking set here does not carry into other tests.
     */
    @AfterEach
    void reset() { DorvevelEngineConfig.set(new DorvevelEngineConfig()); }

    @Test
    void thePackedStrideShownIsThePackersStride() {
        DorvevelEngineConfig cfg = new DorvevelEngineConfig();
        cfg.vertexPacking = true;
        DorvevelEngineConfig.set(cfg);
        class_310 mc = new class_310();
        DorvevelEngineOptimizationScreen screen = new DorvevelEngineOptimizationScreen(null);
        mc.method_1507(screen);
        screen.method_25423(mc, 854, 480);
        screen.method_25402(568, 57, 0);   // Stats tab
        List<String> texts = new ArrayList<>();
        class_332 ctx = new class_332(854, 480) {
            @Override public int method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) {
                texts.add(text);
                return super.method_51433(tr, text, x, y, color, shadow);
            }
        };
        // Draws and then scrolls with an amount of -3, ten times over; texts gathers the strings
        // of every frame, so the test passes wherever in the list the row becomes visible.
        for (int i = 0; i < 10; i++) {
            screen.method_25394(ctx, 0, 0, 0.5f);
            screen.method_25401(400, 200, 0, -3);
        }
        // Both strings are checked on their own, so the test does not require the label and the
        // value to be drawn in any order.
        assertTrue(texts.contains("Vertex Stride") && texts.contains(VertexPacker.getStride() + " bytes (packed)"), texts.toString());
    }
}
