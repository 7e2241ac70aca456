package com.dorvevel.engine.hud;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The settings screen driven as a player does, at 854x480 unless said otherwise. */
class DorvevelEngineOptimizationScreenTest {
    private final class_310 mc = new class_310();
    private final DorvevelEngineOptimizationScreen screen = new DorvevelEngineOptimizationScreen(null);
    private final List<String> texts = new ArrayList<>();

    private void open(int w, int h) {
        DorvevelEngineConfig.set(new DorvevelEngineConfig());
        mc.method_1507(screen);
        screen.method_25423(mc, w, h);
    }

    /** Draws the screen once, keeping the texts drawn. */
    private class_332 draw(int w, int h) {
        class_332 ctx = new class_332(w, h) {
            @Override public int method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) {
                texts.add(text);
                return super.method_51433(tr, text, x, y, color, shadow);
            }
        };
        screen.method_25394(ctx, 0, 0, 0.5f);
        return ctx;
    }

    private void type(String s) { for (char c : s.toCharArray()) screen.method_25400(c, 0); }

    @AfterEach
    void reset() { DorvevelEngineConfig.set(new DorvevelEngineConfig()); }

    @Test
    void cancelDropsDigitsTypedIntoAnOpenEntry() {
        open(854, 480);
        screen.method_25402(195, 57, 0);   // Entity tab
        screen.method_25402(725, 287, 0);  // value of "Entity Cull Distance" (64)
        type("999");
        screen.method_25402(470, 463, 0);  // Cancel
        assertEquals(64, DorvevelEngineConfig.get().entityRenderCullDistance);
    }

    @Test
    void aTabSwitchEndsTheEntrySoEscapeClosesTheScreen() {
        open(854, 480);
        screen.method_25402(195, 57, 0);   // Entity tab
        screen.method_25402(725, 287, 0);  // value of "Entity Cull Distance"
        type("96");
        screen.method_25402(341, 57, 0);   // Perf tab
        screen.method_25404(256, 0, 0);    // Escape
        assertNull(mc.field_1755);
        assertEquals(96, DorvevelEngineConfig.get().entityRenderCullDistance);
    }

    @Test
    void openingAnotherTypedRowKeepsTheDigitsTyped() {
        open(854, 480);
        screen.method_25402(195, 57, 0);   // Entity tab
        screen.method_25402(725, 287, 0);  // value of "Entity Cull Distance"
        type("96");
        screen.method_25402(725, 417, 0);  // value of "Budget Max (per frame)"
        assertEquals(96, DorvevelEngineConfig.get().entityRenderCullDistance);
    }

    @Test
    void aClickJustBelowTheDrawnThumbJumpsTheList() {
        open(854, 200);                    // list 92..166: the thumb is drawn 20 px high at 92
        screen.method_25402(771, 114, 0);
        assertEquals(0xFF00C8D4, draw(854, 200).image.getRGB(771, 120));
    }

    @Test
    void advCullLevelShowsTheValueItHas() {
        open(854, 480);
        screen.method_25402(649, 57, 0);   // Boost tab
        screen.method_25401(400, 200, 0, -5);
        screen.method_25402(670, 338, 0);  // minus of "Adv Cull Level": 10 -> 9
        draw(854, 480);
        assertEquals(9, DorvevelEngineConfig.get().advCullingLevel);
        assertTrue(texts.contains("9 - OFF"), texts.toString());
    }
}
