package com.dorvevel.engine.world;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import net.minecraft.class_746;

/**
 * Predicts the chunk column the local player is heading for, from the player's movement over the
 * last tick, {@value #LOOKAHEAD_TICKS} ticks ahead.
 *
 * Driven by the setting predictiveChunks. Called every tick by ClientTickMixin while a player
 * exists. Client thread only.
 */
public final class PredictiveChunkManager {

    /** One second of movement at 20 ticks per second. */
    private static final int LOOKAHEAD_TICKS = 20;

    private static int predictedChunkX = 0;
    private static int predictedChunkZ = 0;

    private PredictiveChunkManager() {}

    public static void onPlayerTick(class_746 player) {
        if (!DorvevelEngineConfig.get().predictiveChunks) return;
        double x = player.method_23317();
        double z = player.method_23321();
        // The motion of the last tick, carried on. Example: x 8 after 7 moves 1 per tick, so 20
        // ticks ahead is x 28, chunk 1.
        double aheadX = x + (x - player.field_6014) * LOOKAHEAD_TICKS;
        double aheadZ = z + (z - player.field_5969) * LOOKAHEAD_TICKS;
        // Floor before the shift keeps negatives correct: -1.5 floors to -2, and -2 >> 4 = -1.
        predictedChunkX = (int) Math.floor(aheadX) >> 4;
        predictedChunkZ = (int) Math.floor(aheadZ) >> 4;
    }

    static int getPredictedChunkX() { return predictedChunkX; }
    static int getPredictedChunkZ() { return predictedChunkZ; }
}
