/*
 * Gates chunk section rebuilds by distance from the player. Chunks under 8 chunks away always
 * pass. Farther ones pass only on ticks where the shared counter, advanced by tick(), matches a
 * per-chunk phase modulo an interval. That interval grows with distance band and with
 * ServerFpsGuard's intensity level, so distant chunks rebuild in staggered, sparser waves.
 */
package com.dorvevel.engine.perf;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import net.minecraft.class_310;
import net.minecraft.class_746;

public final class ChunkLodRebuildScheduler {
    private static long tickCounter = 0L;

    private ChunkLodRebuildScheduler() {}

    public static void tick() { tickCounter++; }

    public static boolean allowRebuild(int chunkX, int chunkZ) {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        // Returning true when disabled or when no client or player exists means nothing is
        // throttled outside a world.
        if (!cfg.chunkLodRebuildScheduler) return true;

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return true;
        class_746 player = mc.field_1724;

        double px = player.method_23317();
        double pz = player.method_23321();
        // Flooring before the cast keeps negative positions in the right chunk: -0.5 floors to -1,
        // and -1 >> 4 gives chunk -1, where a plain cast would give 0.
        int playerChunkX = (int) Math.floor(px) >> 4;
        int playerChunkZ = (int) Math.floor(pz) >> 4;

        int dx = chunkX - playerChunkX;
        int dz = chunkZ - playerChunkZ;
        // The distance is truncated, so dx=10, dz=10 gives sqrt(200)=14.1, then 14, which falls in
        // the under-16 band.
        int distChunks = (int) Math.sqrt((double) dx * dx + (double) dz * dz);

        if (distChunks < 8) return true;

        int serverIntensity = ServerFpsGuard.getIntensityLevel();

        // Farther chunks and higher server intensity rebuild less often
        int interval;
        if (distChunks < 16) {
            interval = serverIntensity >= 3 ? 4 : 2;
        } else if (distChunks < 24) {
            interval = serverIntensity >= 3 ? 8 : 4;
        } else {
            // The configured interval is floored at 2. At intensity 1, a base of 3 gives (int)4.5
            // = 4.
            int base = Math.max(2, cfg.farChunkRebuildInterval);
            switch (serverIntensity) {
                case 1:  interval = (int)(base * 1.5f); break;
                case 2:  interval = base * 2; break;
                case 3:  interval = base * 3; break;
                default: interval = base; break;
            }
        }

        // Spread chunks across ticks by a per-chunk phase
        int chunkPhase = Math.abs(chunkX * 31 + chunkZ * 17) % interval;
        // For chunk (3,5) the phase is 93+85=178, and 178 % 4 = 2, so with interval 4 it is
        // allowed only on ticks where the counter % 4 == 2.
        return (tickCounter % interval) == chunkPhase;
    }

    public static long getTickCounter() { return tickCounter; }
}
