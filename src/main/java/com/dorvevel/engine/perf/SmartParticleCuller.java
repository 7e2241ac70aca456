package com.dorvevel.engine.perf;

import com.dorvevel.engine.pvp.PvpFpsBooster;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_4184;

/**
 * Particle culling combining several cull passes so callers can check one
 * method per particle:
 *
 *   1. Hard budget: max active particles = 500.
 *   2. FOV cone:    half the configured FOV (across a wide window) plus a ~15°
 *                   margin, tested as a dot product against the cached cosine
 *                   {@code cachedFovHalfCos}.
 *   3. Type throttle: per-type caps on crit / enchant / damage particles
 *                   during PvP.
 */
public final class SmartParticleCuller {

    /**
     * The live count comes from ParticleOptimizer and is compared here to this fixed 500,
     * independent of that class's effective cap.
     */
    public static final int    HARD_BUDGET          = 500;
    /** Per-type cap per tick during combat. */
    private static final int   COMBAT_TYPE_CAP      = 24;
    /** Extra half-angle margin added to the FOV cone (~15°). */
    private static final float FOV_MARGIN_RAD       = 0.2618f;

    private static int    critParticleCount     = 0;
    private static int    enchantParticleCount  = 0;
    private static int    damageParticleCount   = 0;
    /**
     * -1 turns the FOV test off, both before the first tick and after a failed read.
     */
    private static float  cachedFovHalfCos      = -1f;

    private SmartParticleCuller() {}

    /** Call once per tick: resets per-type counters and caches the FOV cone cosine. */
    public static void tick() {
        // The per-type counters reset here, so COMBAT_TYPE_CAP applies per tick.
        critParticleCount    = 0;
        enchantParticleCount = 0;
        damageParticleCount  = 0;

        class_310 mc = class_310.method_1551();
        // Returning early keeps the cosine cached on an earlier tick.
        if (mc == null || mc.field_1690 == null) return;
        try {
            // The FOV is truncated to a whole degree. The cone is round, so it takes the wider of the
            // vertical and horizontal half-angles. Example: 70° on a 16:9 window gives 51° + 15° = 66°,
            // and cos is about 0.40.
            float fovDeg = (float) (int) mc.field_1690.method_41808().method_41753();
            class_1041 win = mc.method_22683();
            double aspect = win == null || win.method_4506() <= 0 ? 1.0 : (double) win.method_4489() / win.method_4506();
            double halfTan = Math.tan(fovDeg * (Math.PI / 180.0) * 0.5);
            float halfRad = (float) Math.atan(halfTan * Math.max(1.0, aspect)) + FOV_MARGIN_RAD;
            cachedFovHalfCos = (float) Math.cos(halfRad);
        } catch (Exception ignored) {
            cachedFovHalfCos = -1f;
        }
    }

    /**
     * Single entry point. Returns true if a particle at the given world position
     * (with optional type hint) should be rendered.
     *
     * @param worldX   particle origin X
     * @param worldY   particle origin Y
     * @param worldZ   particle origin Z
     * @param typeHint like "crit", "enchant", "magic", "damage"; may be null
     * @return true to render
     */
    public static boolean isAllowed(double worldX, double worldY, double worldZ, String typeHint) {
        // 1. Hard budget check (cheap)
        if (ParticleOptimizer.getLiveCount() >= HARD_BUDGET) return false;
        // 2. FOV cone check
        if (!isInFov(worldX, worldY, worldZ)) return false;
        // 3. Per-type throttle during combat (avoids overdraw spam)
        if (typeHint != null && PvpFpsBooster.isCombatActive()) {
            if (!checkTypeThrottle(typeHint)) return false;
        }
        return true;
    }

    /** Convenience overload — no type hint. */
    public static boolean isAllowed(double worldX, double worldY, double worldZ) {
        return isAllowed(worldX, worldY, worldZ, null);
    }

    // === FOV CONE ===

    private static boolean isInFov(double px, double py, double pz) {
        if (cachedFovHalfCos <= -1.0f) return true;

        class_310 mc = class_310.method_1551();
        if (mc == null) return true;
        class_4184 cam = mc.field_1773.method_19418();
        if (cam == null) return true;

        double cx = cam.method_19326().field_1352;
        double cy = cam.method_19326().field_1351;
        double cz = cam.method_19326().field_1350;

        // Direction from camera to particle
        double dx = px - cx;
        double dy = py - cy;
        double dz = pz - cz;
        double lenSq = dx * dx + dy * dy + dz * dz;
        // Very near particles pass, which also avoids normalising a near-zero vector.
        if (lenSq < 1.0) return true; // within 1 block — always visible
        double invLen = 1.0 / Math.sqrt(lenSq);
        dx *= invLen; dy *= invLen; dz *= invLen;

        // Camera forward from yaw/pitch (allocation-free).
        float yaw   = cam.method_19330()   * (float) (Math.PI / 180.0);
        float pitch = cam.method_19329() * (float) (Math.PI / 180.0);
        float cosPitch = (float) Math.cos(pitch);
        // Example: yaw 0 and pitch 0 give a forward vector of (0, 0, 1). A positive pitch gives a
        // negative Y.
        float fwdX = (float) -Math.sin(yaw) * cosPitch;
        float fwdY = -(float) Math.sin(pitch);
        float fwdZ = (float) Math.cos(yaw) * cosPitch;

        // dot(toParticle, forward) > cos(halfFOV + margin)
        float dot = (float) (dx * fwdX + dy * fwdY + dz * fwdZ);
        // Both vectors are unit length, so the dot product is the cosine of the angle between
        // them. The boundary itself is excluded.
        return dot > cachedFovHalfCos;
    }

    // === COMBAT TYPE THROTTLE ===

    private static boolean checkTypeThrottle(String typeHint) {
        String lower = typeHint.toLowerCase();
        // Tests run in order, so a hint containing both "crit" and "damage" counts as crit. Hints
        // matching no group are always allowed and never counted.
        if (lower.contains("crit")) {
            // Only allowed particles increment the counter, so at most 24 per group pass each
            // tick.
            if (critParticleCount >= COMBAT_TYPE_CAP) return false;
            critParticleCount++;
        } else if (lower.contains("enchant") || lower.contains("magic")) {
            if (enchantParticleCount >= COMBAT_TYPE_CAP) return false;
            enchantParticleCount++;
        } else if (lower.contains("damage") || lower.contains("hurt")) {
            if (damageParticleCount >= COMBAT_TYPE_CAP) return false;
            damageParticleCount++;
        }
        return true;
    }

    // === Diagnostics ===

    public static int   getHardBudget()    { return HARD_BUDGET; }
    public static int   getCritCount()     { return critParticleCount; }
    public static int   getEnchantCount()  { return enchantParticleCount; }
    public static float getCachedFovCos()  { return cachedFovHalfCos; }
}
