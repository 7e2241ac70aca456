/*
 * Checks that DynamicFpsController's degrade and restore hand back the player's own settings. Each
 * test drives the smoothed FPS through ServerFpsGuardTest.setFps. It ticks 50 times at 10 fps to
 * degrade, then 100 times at 100 fps to restore. tearDown puts back the config snapshot and 60
 * fps.
 */
package com.dorvevel.engine.perf;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DynamicFpsControllerTest {

    private final DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
    /**
     * Copied at construction, before any test changes the shared config that get() returns.
     */
    private final DorvevelEngineConfig snapshot = DorvevelEngineConfig.copy(cfg);

    @AfterEach
    void tearDown() throws Exception {
        DorvevelEngineConfig.set(snapshot);
        ServerFpsGuardTest.setFps(60f);
    }

    @Test
    void restoreGivesBackTheEntityCullingSwitch() throws Exception {
        cfg.dynamicFpsController = true;
        cfg.entityRenderCulling = false;
        ServerFpsGuardTest.setFps(10f);
        for (int i = 0; i < 50; i++) DynamicFpsController.tick();
        // Degrading switches entity culling on even though the player left it off; restore must
        // give back false.
        assertTrue(DynamicFpsController.isDegraded() && cfg.entityRenderCulling);
        ServerFpsGuardTest.setFps(100f);
        for (int i = 0; i < 100; i++) DynamicFpsController.tick();
        assertFalse(DynamicFpsController.isDegraded() || cfg.entityRenderCulling);
    }

    @Test
    void degradeNeverRaisesTheParticleCapOrCullDistanceAboveThePlayersOwn() throws Exception {
        cfg.dynamicFpsController = true;
        // Each row is the player's particle cap and cull distance, then the values expected while
        // degraded. 16 and 8 are already low and stay as they are; 500 and 48 drop to 250 and 32.
        int[][] cases = {{16, 8, 16, 8}, {500, 48, 250, 32}};
        // The second row starts from the controller state left by the first row's restore.
        for (int[] c : cases) {
            cfg.particleMaxCount = c[0];
            cfg.entityRenderCullDistance = c[1];
            ServerFpsGuardTest.setFps(10f);
            for (int i = 0; i < 50; i++) DynamicFpsController.tick();
            assertTrue(DynamicFpsController.isDegraded());
            assertEquals(c[2], cfg.particleMaxCount);
            assertEquals(c[3], cfg.entityRenderCullDistance);
            ServerFpsGuardTest.setFps(100f);
            for (int i = 0; i < 100; i++) DynamicFpsController.tick();
            assertEquals(c[0], cfg.particleMaxCount);
            assertEquals(c[1], cfg.entityRenderCullDistance);
        }
    }
}
