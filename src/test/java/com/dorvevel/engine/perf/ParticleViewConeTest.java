/*
 * Checks that both particle culls pass a point in front of the view and reject one behind it. It
 * also checks that the low-FPS cap stays at the configured count. tearDown restores the config
 * snapshot after each test.
 */
package com.dorvevel.engine.perf;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ParticleViewConeTest {

    private final DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
    private final DorvevelEngineConfig snapshot = DorvevelEngineConfig.copy(cfg);

    @AfterEach
    void tearDown() { DorvevelEngineConfig.set(snapshot); }

    @Test
    void bothConesFaceWhereThePlayerLooks() {
        cfg.particleOptimizer = true;
        class_310 mc = new class_310();
        mc.field_1724 = new class_746(UUID.randomUUID());
        mc.field_1724.yaw = 90f; // looking toward -X
        // With yaw 90 the player faces -X, so x=-10 at eye height 1.62 is in front and x=10 is
        // behind.
        assertTrue(ParticleOptimizer.isParticleAllowed(-10, 1.62, 0));
        assertFalse(ParticleOptimizer.isParticleAllowed(10, 1.62, 0));

        // tick runs first so that the checks below use the camera it reads.
        SmartParticleCuller.tick(); // the camera at the origin, yaw 0: looking toward +Z
        assertTrue(SmartParticleCuller.isAllowed(0, 0, 10));
        assertFalse(SmartParticleCuller.isAllowed(0, 0, -10));
    }

    @Test
    void lowFpsNeverRaisesTheCapAboveThePlayersOwn() {
        cfg.particleOptimizer = true;
        cfg.particleMaxCount = 20;
        cfg.particleFpsThreshold = 100_000; // any frame rate counts as low
        ParticleOptimizer.tick();
        // Even when every frame rate counts as low, the cap stays at the player's 20.
        assertEquals(20, ParticleOptimizer.getEffectiveCap());
    }
}
