package com.dorvevel.engine.perf;

import com.dorvevel.engine.hud.FrameStats;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_310;

/**
 * Detects whether the client is in SP or connected to a server, and gives
 * server-friendly signals to other perf modules so they can scale back
 * optimisation intensity.
 *
 * While on a server, recent FPS samples are kept in a sliding window and the
 * current FPS is compared to the lowest sample to derive an intensity level.
 *
 * Client-only.
 */
public final class ServerFpsGuard {

    // Sliding window for server-side FPS floor detection
    private static final int FPS_HISTORY_LEN = 32;
    /**
     * This is a ring buffer of the last 32 accepted samples.
     */
    private static final float[] fpsHistory = new float[FPS_HISTORY_LEN];
    private static int fpsHistoryIdx = 0;

    // Server FPS floor (minimum FPS observed in the window; used as reference)
    private static float serverFpsFloor = 60f;

    // Intensity level: 0=healthy, 1=moderate, 2=heavy, 3=crisis
    private static int intensityLevel = 0;

    private static final AtomicBoolean onServer = new AtomicBoolean(false);
    private static final AtomicInteger ticksSinceCheck = new AtomicInteger(0);
    private static final int SERVER_CHECK_INTERVAL = 60; // re-check every 60 ticks

    private ServerFpsGuard() {}

    public static void tick() {
        // Lightweight server-connection check — refresh every SERVER_CHECK_INTERVAL ticks
        if (ticksSinceCheck.incrementAndGet() >= SERVER_CHECK_INTERVAL) {
            ticksSinceCheck.set(0);
            refreshServerStatus();
        }

        if (!onServer.get()) {
            // Off a server, the intensity is 0, but the history is kept.
            intensityLevel = 0;
            return;
        }

        // Read current smoothed FPS and feed it into the history buffer
        float fps = FrameStats.getSmoothFps();
        if (fps <= 0) return;

        // Find the floor (minimum) observed in the window
        float minFps = Float.MAX_VALUE;
        for (float f : fpsHistory) {
            // Samples of 1 or below are skipped, which includes slots not yet filled or zeroed by
            // reset().
            if (f > 1f) minFps = Math.min(minFps, f);
        }
        // If every slot was skipped, the current FPS becomes the floor.
        if (minFps == Float.MAX_VALUE) minFps = fps;
        serverFpsFloor = minFps;
        fpsHistory[fpsHistoryIdx % FPS_HISTORY_LEN] = fps;
        fpsHistoryIdx++;

        // Determine intensity level from the ratio of current FPS to the floor
        float ratio = fps / Math.max(serverFpsFloor, 1f);
        if (ratio >= 0.95f) {
            intensityLevel = 0;   // healthy
        } else if (ratio >= 0.85f) {
            intensityLevel = 1;   // moderate server strain
        } else if (ratio >= 0.70f) {
            intensityLevel = 2;   // heavy server strain
        } else {
            intensityLevel = 3;   // server appears overwhelmed
        }
    }

    private static void refreshServerStatus() {
        class_310 mc = class_310.method_1551();
        if (mc == null) { onServer.set(false); return; }
        // Integrated server counts as "SP". Multiplayer → true.
        boolean sp = mc.method_1542() || mc.field_1687 == null;
        // onServer is true only when both tests fail.
        onServer.set(!sp);
    }

    public static boolean isServer() { return onServer.get(); }

    /** 0=healthy … 3=crisis. */
    public static int getIntensityLevel() { return intensityLevel; }

    /** Reference server FPS floor. Useful for HUD display. */
    public static float getServerFpsFloor() { return serverFpsFloor; }

    public static boolean isCrisis() { return intensityLevel >= 3; }
    public static boolean isHeavy()  { return intensityLevel >= 2; }

    /** Force-reset state. */
    public static void reset() {
        // onServer and the check counter are not touched by reset().
        Arrays.fill(fpsHistory, 0f);
        fpsHistoryIdx = 0;
        serverFpsFloor = 60f;
        intensityLevel = 0;
    }
}
