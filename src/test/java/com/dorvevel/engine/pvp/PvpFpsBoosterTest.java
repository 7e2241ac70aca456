/*
 * Checks PvpFpsBooster's combat detection, its combat particle cap and its push-constant block.
 * frames advances a shared clock and passes each frame's FPS and time to onFrameEnd. A sudden drop
 * below the learned floor starts combat, which lasts a short hold past the last low frame. A drop
 * that lasts becomes the new normal and ends combat.
 */
package com.dorvevel.engine.pvp;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.nio.ByteBuffer;

import net.minecraft.class_1657;

import org.junit.jupiter.api.Test;

class PvpFpsBoosterTest {

    /**
     * Static and never reset, so the clock keeps rising across tests in any order.
     */
    private static long now = 1_000_000;

    private static void frames(int n, float fps, long msEach) {
        for (int i = 0; i < n; i++) {
            now += msEach;
            PvpFpsBooster.onFrameEnd(fps, now);
        }
    }

    @Test
    void suddenDropStartsCombatWhichEndsAfterTheHold() {
        // 3000 frames of 16 ms at 60 fps, 48 s in all, settle the floor near 45.
        frames(3000, 60, 16);
        assertFalse(PvpFpsBooster.isCombatActive());
        assertEquals(45f, PvpFpsBooster.getFpsFloor(), 0.5f);

        frames(10, 30, 33);
        assertTrue(PvpFpsBooster.isCombatActive());

        frames(1, 60, 1_000);
        assertTrue(PvpFpsBooster.isCombatActive(), "held for 3 s after the last low frame");
        // Adding 2.5 s to the earlier 1 s puts the last low frame 3.5 s back, past the 3 s hold.
        frames(1, 60, 2_500);
        assertFalse(PvpFpsBooster.isCombatActive());
    }

    @Test
    void lastingDropBecomesTheNewNormalAndEndsCombat() {
        frames(3000, 60, 16);
        // 99 s at 30 fps make 30 the baseline, so the drop no longer counts as combat.
        frames(3000, 30, 33);
        assertFalse(PvpFpsBooster.isCombatActive());
    }

    @Test
    void combatParticleCapNeverExceedsTheConfiguredBudget() {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        int saved = cfg.particleMaxCount;
        try {
            cfg.particleMaxCount = 500;
            // The cap is the smaller of 128 and the budget: 500 gives 128, and 64 gives 64.
            assertEquals(128, PvpFpsBooster.getActivePvpParticleCap());
            cfg.particleMaxCount = 64;
            assertEquals(64, PvpFpsBooster.getActivePvpParticleCap());
        } finally {
            cfg.particleMaxCount = saved;
        }
    }

    @Test
    void pushConstantsHoldTheInterpolatedPositionAndThePushCopiesThemWithoutGl() {
        class_1657 entity = new class_1657();
        entity.method_5814(0, 0, 0);
        entity.method_5814(10, 20, 30);

        ByteBuffer block = PvpFpsBooster.buildPushConstants(entity, 0.5f);
        assertEquals(128, block.capacity());
        // After the two position calls, a partial tick of 0.5 gives the midpoint of (0,0,0) and
        // (10,20,30). That is 5, 10, 15, stored at byte offsets 48, 52 and 56.
        assertEquals(5f, block.getFloat(48));
        assertEquals(10f, block.getFloat(52));
        assertEquals(15f, block.getFloat(56));

        // No GL context exists in this JVM: a GL call here would abort it.
        PvpFpsBooster.uploadOpenGlPushConstants();
        // A rebuild after the upload must leave the pushed copy at 5.
        PvpFpsBooster.buildPushConstants(entity, 1f);
        assertEquals(5f, PvpFpsBooster.pushed().getFloat(48), "the push copies at the time of the call");
    }
}
