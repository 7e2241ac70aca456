package com.dorvevel.engine.world;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7172;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorldControllersTest {

    /**
     * The live config object the controllers read, edited in place by each test.
     */
    private final DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
    private DorvevelEngineConfig snapshot;
    private class_310 mc;
    private class_7172<Integer> viewDistance;
    /** Clock for DynamicRenderController, far past its 2 s step interval on every call. */
    private static long now = 1_000_000;

    @BeforeEach
    void setUp() {
        snapshot = DorvevelEngineConfig.copy(cfg);
        mc = new class_310();
        viewDistance = mc.field_1690.method_42503();
        // 12 is the player's own distance, the value each controller has to come back to.
        viewDistance.method_41748(12);
    }

    @AfterEach
    void tearDown() {
        DorvevelEngineConfig.set(snapshot);
    }

    // ── ThermalGuard ────────────────────────────────────────────────────────

    private void frames(int n, float ms) {
        for (int i = 0; i < n; i++) ThermalGuard.onFrameEnd(ms);
    }

    private void thermalOn() {
        cfg.thermalGuard = true;
        cfg.thermalThresholdMs = 50;
        cfg.thermalCapFps = 30;
        frames(300, 1f);
        // Two reads consume any pending cap change, so each test starts from 0, which means there
        // is no change to apply.
        ThermalGuard.getFrameCap();
        ThermalGuard.getFrameCap();
    }

    @Test
    void slowFramesCapThenCoolingRestoresOnce() {
        thermalOn();
        frames(1, 200f);
        assertEquals(0, ThermalGuard.getFrameCap(), "one slow frame must not throttle");

        frames(200, 100f);
        assertTrue(ThermalGuard.isThrottleActive());
        assertEquals(30, ThermalGuard.getFrameCap());

        frames(200, 5f);
        assertFalse(ThermalGuard.isThrottleActive());
        // -1 asks for the cap to be lifted and is reported once; the next read is back to 0.
        assertEquals(-1, ThermalGuard.getFrameCap());
        assertEquals(0, ThermalGuard.getFrameCap());
    }

    @Test
    void turningTheGuardOffWhileThrottledRestoresOnce() {
        thermalOn();
        frames(200, 100f);
        cfg.thermalGuard = false;
        // The guard reacts at the next frame end, not at the moment the flag changes.
        frames(1, 100f);
        assertFalse(ThermalGuard.isThrottleActive());
        assertEquals(-1, ThermalGuard.getFrameCap());
        assertEquals(0, ThermalGuard.getFrameCap());
    }

    // ── WorldJoinSmoother ───────────────────────────────────────────────────

    private void joinSmoothOn() {
        cfg.joinRenderSmooth = true;
        cfg.joinSmoothChunks = 4;
        cfg.joinSmoothSeconds = 1;
    }

    @Test
    void joiningLowersTheViewDistanceThenRestoresIt() {
        joinSmoothOn();
        WorldJoinSmoother.onTick(mc);
        assertEquals(12, viewDistance.method_41753(), "no world, nothing to do");

        mc.field_1687 = new class_638();
        WorldJoinSmoother.onTick(mc);
        // The join lowers the distance to joinSmoothChunks and keeps the player's 12 to restore
        // later.
        assertEquals(4, viewDistance.method_41753());
        assertEquals(12, WorldJoinSmoother.getSavedRenderDist());
        assertEquals(1, WorldJoinSmoother.getSecondsRemaining());

        // One second is 20 ticks: counting the tick that started smoothing, 20 ticks keep it
        // active, and the tick after restores 12 and clears the saved distance to 0.
        for (int i = 0; i < 19; i++) WorldJoinSmoother.onTick(mc);
        assertTrue(WorldJoinSmoother.isActive());
        WorldJoinSmoother.onTick(mc);
        assertFalse(WorldJoinSmoother.isActive());
        assertEquals(12, viewDistance.method_41753());
        assertEquals(0, WorldJoinSmoother.getSavedRenderDist());
    }

    @Test
    void leavingTheWorldWhileSmoothingRestoresAtOnce() {
        joinSmoothOn();
        mc.field_1687 = new class_638();
        WorldJoinSmoother.onTick(mc);
        mc.field_1687 = null;
        // A null world ends smoothing on that tick, without waiting out the remaining time.
        WorldJoinSmoother.onTick(mc);
        assertFalse(WorldJoinSmoother.isActive());
        assertEquals(12, viewDistance.method_41753());
    }

    // ── DynamicRenderController ─────────────────────────────────────────────

    private void renderFrame(float fps, long afterMs) {
        // The clock is static and only moves forward, so the gap between calls is exactly the
        // afterMs given.
        now += afterMs;
        DynamicRenderController.onFrameEnd(fps, now);
    }

    @Test
    void lowFpsStepsDownRateLimitedAndHighFpsBackToThePlayersDistance() {
        cfg.dynamicRenderDistance = true;
        cfg.dynamicFpsLowThreshold = 30;
        cfg.dynamicFpsTarget = 60;

        // 10,000 ms is past the 2 s interval and 20 fps is under the 30 threshold, so the distance
        // takes one step down, from 12 to 11.
        renderFrame(20, 10_000);
        assertEquals(11, viewDistance.method_41753());
        renderFrame(20, 500);
        assertEquals(11, viewDistance.method_41753(), "within the step interval");
        renderFrame(20, 2_000);
        assertEquals(10, viewDistance.method_41753());

        // Each 90 fps frame, 2 s apart, beats the 60 target and steps up once: 10 to 11, 11 to 12,
        // and the third holds at 12.
        renderFrame(90, 2_000);
        renderFrame(90, 2_000);
        renderFrame(90, 2_000);
        assertEquals(12, viewDistance.method_41753(), "never raised past the player's distance");
    }

    @Test
    void turningDynamicRenderDistanceOffRestoresTheDistance() {
        cfg.dynamicRenderDistance = true;
        cfg.dynamicFpsLowThreshold = 30;
        renderFrame(20, 10_000);
        assertEquals(11, viewDistance.method_41753());

        cfg.dynamicRenderDistance = false;
        // Only 10 ms later and still at 20 fps, the distance still returns to 12, so switching off
        // restores without waiting for the interval.
        renderFrame(20, 10);
        assertEquals(12, viewDistance.method_41753());
    }

    // ── ChunkUploadGate ─────────────────────────────────────────────────────

    @Test
    void gateRecordsBlocksAndLightPerColumnAndInvalidateClears() {
        ChunkUploadGate.notifyBlocksReceived(3, -7);
        assertEquals(ChunkUploadGate.BLOCKS, ChunkUploadGate.stateOf(3, -7));
        // Swapped coordinates name a different column, which is still untouched.
        assertEquals(0, ChunkUploadGate.stateOf(-7, 3));

        ChunkUploadGate.notifyLightReceived(3, -7);
        // A repeated light report leaves the state unchanged.
        ChunkUploadGate.notifyLightReceived(3, -7);
        assertEquals(ChunkUploadGate.BLOCKS | ChunkUploadGate.LIGHT, ChunkUploadGate.stateOf(3, -7));

        ChunkUploadGate.invalidate(3, -7);
        assertEquals(0, ChunkUploadGate.stateOf(3, -7));
    }

    @Test
    void gateKeepsBothReportsWhenThreadsRace() throws Exception {
        int n = 20_000;
        // Both threads write the same 20,000 columns at z 100, so a lost update would leave a
        // column with only one of the two bits.
        Thread blocks = new Thread(() -> { for (int i = 0; i < n; i++) ChunkUploadGate.notifyBlocksReceived(i, 100); });
        Thread light  = new Thread(() -> { for (int i = 0; i < n; i++) ChunkUploadGate.notifyLightReceived(i, 100); });
        blocks.start(); light.start();
        blocks.join(); light.join();
        for (int i = 0; i < n; i++) {
            assertEquals(ChunkUploadGate.BLOCKS | ChunkUploadGate.LIGHT, ChunkUploadGate.stateOf(i, 100), "column " + i);
            // Clearing each column leaves the static gate empty for other tests.
            ChunkUploadGate.invalidate(i, 100);
        }
    }

    // ── PredictiveChunkManager ──────────────────────────────────────────────

    @Test
    void predictsTheColumnOneSecondAheadOfThePlayersMotion() {
        cfg.predictiveChunks = true;
        class_746 player = new class_746(UUID.randomUUID());
        // Two positions one block apart in x and z give the motion that the prediction carries one
        // second ahead.
        player.method_5814(7, 64, -7);
        player.method_5814(8, 64, -8);

        PredictiveChunkManager.onPlayerTick(player);

        // x 8 + 20 = 28 is chunk 1; z -8 - 20 = -28 is chunk -2.
        assertEquals(1, PredictiveChunkManager.getPredictedChunkX());
        // The result is -2 rather than -1 because -28 / 16 = -1.75 is floored, not truncated
        // toward zero.
        assertEquals(-2, PredictiveChunkManager.getPredictedChunkZ());
    }
}
