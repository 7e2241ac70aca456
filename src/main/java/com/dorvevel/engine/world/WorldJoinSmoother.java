package com.dorvevel.engine.world;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7172;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * World join smoother: on joining a world, lowers the view distance to joinSmoothChunks for
 * joinSmoothSeconds while the first chunks arrive, then puts the player's distance back.
 *
 * Driven by the settings joinRenderSmooth, joinSmoothChunks and joinSmoothSeconds. Called every
 * client tick by ClientTickMixin, also while no world or player exists. Client thread only.
 */
public final class WorldJoinSmoother {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/joinsmooth");

    private static final int TICKS_PER_SECOND = 20;

    /** The world seen on the previous tick; a different non-null world is a join. */
    private static class_638 lastWorld      = null;
    private static int       ticksLeft      = 0;
    /** The player's view distance, put back when the smoothing ends; 0 while none is saved. */
    private static int       savedRenderDist = 0;

    private WorldJoinSmoother() {}

    public static void onTick(class_310 mc) {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        class_638 world = mc.field_1687;
        boolean joined = world != null && world != lastWorld;
        lastWorld = world;
        if (mc.field_1690 == null) return;
        class_7172<Integer> viewDistance = mc.field_1690.method_42503();

        if (savedRenderDist > 0) {
            // Leaving the world or turning the option off ends the smoothing at once, so the
            // lowered distance is never left behind.
            if (world == null || !cfg.joinRenderSmooth) {
                restore(viewDistance);
                return;
            }
            // A dimension change is a new world: the timer starts again, and the distance saved
            // before the first join is kept, not the lowered one.
            if (joined) {
                ticksLeft = cfg.joinSmoothSeconds * TICKS_PER_SECOND;
                return;
            }
            if (--ticksLeft <= 0) restore(viewDistance);
            return;
        }

        if (!joined || !cfg.joinRenderSmooth) return;
        int current = viewDistance.method_41753();
        // Only ever lowers: a player already at or below joinSmoothChunks is left alone.
        if (current <= cfg.joinSmoothChunks) return;
        savedRenderDist = current;
        ticksLeft = cfg.joinSmoothSeconds * TICKS_PER_SECOND;
        viewDistance.method_41748(cfg.joinSmoothChunks);
        LOGGER.info("[DorvevelEngine/JoinSmooth] World joined — view distance {} → {} for {}s",
                current, cfg.joinSmoothChunks, cfg.joinSmoothSeconds);
    }

    private static void restore(class_7172<Integer> viewDistance) {
        viewDistance.method_41748(savedRenderDist);
        LOGGER.info("[DorvevelEngine/JoinSmooth] View distance restored to {}", savedRenderDist);
        savedRenderDist = 0;
        ticksLeft = 0;
    }

    public static boolean isActive() { return savedRenderDist > 0; }

    /** Whole seconds left, rounded up. Example: 21 ticks gives 2. */
    public static int getSecondsRemaining() {
        return (ticksLeft + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
    }

    /** The distance that will be restored, or 0 when the smoother is not active. */
    public static int getSavedRenderDist() { return savedRenderDist; }
}
