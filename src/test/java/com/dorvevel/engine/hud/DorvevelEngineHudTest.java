/*
 * Renders the HUD once with DorvevelEngineDebugOverlay.enabled false and expects no text, then
 * sets it and expects three strings, the first being the overlay title. Every string drawn through
 * the context is recorded in one shared list, and an after-each hook clears the static switch so
 * later tests start with it off.
 */
package com.dorvevel.engine.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorvevel.engine.perf.DorvevelEngineDebugOverlay;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The per-frame HUD hook draws the debug overlay while the overlay's own switch is on. */
class DorvevelEngineHudTest {
    private final List<String> texts = new ArrayList<>();
    /**
     * The override appends each string to texts before the normal drawing, so the list holds
     * exactly what render drew.
     */
    private final class_332 ctx = new class_332(854, 480) {
        @Override public int method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) {
            texts.add(text);
            return super.method_51433(tr, text, x, y, color, shadow);
        }
    };

    @AfterEach
    void off() { DorvevelEngineDebugOverlay.enabled = false; }

    @Test
    void drawsTheOverlayOnlyWhileItsSwitchIsOn() {
        new class_310();
        DorvevelEngineHud.render(ctx, 0.5f);
        assertEquals(List.of(), texts);
        DorvevelEngineDebugOverlay.enabled = true;
        DorvevelEngineHud.render(ctx, 0.5f);
        assertEquals("§eDorvevelEngine§r debug overlay", texts.get(0));
        // texts is never cleared, so this count of 3 belongs to the second render only because the
        // first render was shown to add nothing.
        assertEquals(3, texts.size());
    }
}
