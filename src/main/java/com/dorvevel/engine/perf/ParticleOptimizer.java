package com.dorvevel.engine.perf;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.hud.FrameStats;
import com.dorvevel.engine.pvp.PvpFpsBooster;
import com.dorvevel.engine.util.FastMath;

import net.minecraft.class_1041;
import net.minecraft.class_310;

/**
 * Central particle-budget manager. Counts live particles via a plain counter
 * updated through {@link #notifyParticleAdded()} / {@link #notifyParticleRemoved()}.
 *
 * Also culls particles that are too far from the player or outside a horizontal
 * FOV cone. During combat the cap comes from {@link PvpFpsBooster#getActivePvpParticleCap()}.
 *
 * Client-only logic.
 */
public final class ParticleOptimizer {

    public static final int DEFAULT_BUDGET = 500;

    /** Particles whose distance exceeds this are culled outright. */
    private static final double MAX_PARTICLE_DIST_SQ = 48.0 * 48.0;
    /** ±degrees from FOV edge to keep some peripheral particles visible. */
    private static final float  FOV_MARGIN_DEG       = 15f;

    /** Budget computed from config (updated each client tick). */
    private static int        effectiveCap  = DEFAULT_BUDGET;
    /** Live counter — see {@link #notifyParticleAdded()} / {@link #notifyParticleRemoved()}. */
    private static int        liveCount     = 0;
    private static long       lastCapReduceMs = 0;
    private static boolean    degraded      = false;

    private ParticleOptimizer() {}

    public static void tick() {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (!cfg.particleOptimizer) {
            // With the optimizer off, the cap is unbounded and any degraded state is dropped.
            effectiveCap = Integer.MAX_VALUE;
            degraded     = false;
            return;
        }

        // A config value of zero or less falls back to 500.
        int baseCap = cfg.particleMaxCount > 0 ? cfg.particleMaxCount : DEFAULT_BUDGET;
        float fps   = FrameStats.getSmoothFps();

        if (PvpFpsBooster.isCombatActive()) {
            // The combat cap takes precedence and skips the degraded bookkeeping, so degraded
            // keeps whatever value it had.
            effectiveCap = PvpFpsBooster.getActivePvpParticleCap();
            return;
        }

        if (fps > 0 && fps < cfg.particleFpsThreshold) {
            if (!degraded) {
                degraded          = true;
                lastCapReduceMs   = System.currentTimeMillis();
            }
            // The cap is halved while FPS stays low, with a floor of 32 that never rises above
            // the player's own cap. Example: 500 gives 250, 40 gives 32, and 20 stays 20.
            effectiveCap = Math.min(baseCap, Math.max(32, baseCap / 2));
        } else if (degraded && System.currentTimeMillis() - lastCapReduceMs > 3000) {
            degraded = false;
            effectiveCap = baseCap;
        } else if (!degraded) {
            effectiveCap = baseCap;
        }
    }

    /**
     * Full check: count budget + distance + horizontal FOV cone. Returns true if
     * the particle at (px,py,pz) should be rendered.
     */
    public static boolean isParticleAllowed(double px, double py, double pz) {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (!cfg.particleOptimizer) return true;
        // The count test runs first because it is the cheapest.
        if (liveCount >= effectiveCap) return false;

        class_310 mc = class_310.method_1551();
        // With no player to measure from, the particle is allowed.
        if (mc == null || mc.field_1724 == null) return true;

        double camX = mc.field_1724.method_23317();
        double camY = mc.field_1724.method_23320();
        double camZ = mc.field_1724.method_23321();
        double dx = px - camX;
        double dz = pz - camZ;
        double distSq = dx * dx + (py - camY) * (py - camY) + dz * dz;
        // This is a sphere of 48 blocks radius (2304 squared), and it includes vertical distance.
        if (distSq > MAX_PARTICLE_DIST_SQ) return false;

        // FOV cone: skip particles outside half the FOV plus a margin
        // around the player's facing direction on the XZ plane.
        float yawRad = (float) Math.toRadians(mc.field_1724.method_36454());
        // The angle is measured in the XZ plane from +X toward +Z.
        float angleToParticle = FastMath.atan2((float) dz, (float) dx);
        // This puts yaw into the same convention as atan2(dz, dx). Example: yaw 0 gives π/2, the
        // +Z direction.
        float camAngle = yawRad + (float) Math.PI / 2f;
        // angleDiff wraps into [-π, π], so the absolute value is the smaller angle between the two
        // directions.
        float diff = Math.abs(angleDiff(angleToParticle, camAngle));
        float halfFov = 0f;
        try {
            // The FOV option is vertical; the cone is horizontal, so it is widened by the window's
            // aspect. Example: FOV 70 on a 16:9 window gives 51 + 15 = 66°. If reading the option
            // throws, 55° is used.
            class_1041 win = mc.method_22683();
            double aspect = win == null || win.method_4506() <= 0 ? 1.0 : (double) win.method_4489() / win.method_4506();
            double halfTan = Math.tan(Math.toRadians(mc.field_1690.method_41808().method_41753() * 0.5));
            halfFov = (float) Math.toDegrees(Math.atan(halfTan * Math.max(1.0, aspect))) + FOV_MARGIN_DEG;
        } catch (Exception ignored) { halfFov = 55f; }
        // Only yaw is tested, so particles above or below are judged by horizontal angle alone.
        if (diff > (float) Math.toRadians(halfFov)) {
            return false;
        }
        return true;
    }

    /** Count-only check. */
    public static boolean isParticleAllowed() {
        if (!DorvevelEngineConfig.get().particleOptimizer) return true;
        return liveCount < effectiveCap;
    }

    private static float angleDiff(float a, float b) {
        // Loops rather than a single step, so differences of more than one full turn are still
        // wrapped.
        float d = a - b;
        while (d >  (float) Math.PI) d -= (float)(2 * Math.PI);
        while (d < -(float) Math.PI) d += (float)(2 * Math.PI);
        return d;
    }

    /** Called when a new particle is added; increments the live counter. */
    public static void notifyParticleAdded() { liveCount++; }

    /** Called when a particle is removed / finishes so the counter stays accurate. */
    public static void notifyParticleRemoved() {
        // The counter never drops below 0, even if removals outnumber adds.
        if (liveCount > 0) liveCount--;
    }

    /** Resets the live counter. */
    public static void resetCount() { liveCount = 0; }

    public static int  getEffectiveCap() { return effectiveCap; }
    public static int  getLiveCount()    { return liveCount; }
    public static boolean isDegraded()   { return degraded; }
}
