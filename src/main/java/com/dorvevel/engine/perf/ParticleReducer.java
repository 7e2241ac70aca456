/*
 * Each tick, reads the client's particles option and, while the particleReducer flag is on, sets
 * it to the constant named MINIMAL (any case) or else the last declared constant. When the flag
 * turns off, it writes back the constant that was in effect before. The saved ordinal and the
 * wasActive flag carry this state between ticks.
 */
package com.dorvevel.engine.perf;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import net.minecraft.class_310;
import net.minecraft.class_7172;

/**
 * When particleReducer is enabled, force the client's particles option to
 * MINIMAL (or the last constant if none is named so) by mutating the vanilla
 * option in memory, and restore the previous value once it is disabled.
 */
public final class ParticleReducer {

    /**
     * Ordinal of the player's constant from before reducing began; -1 means nothing is saved.
     */
    private static int  savedOrdinal  = -1;
    private static boolean wasActive  = false;

    private ParticleReducer() {}

    @SuppressWarnings("unchecked")
    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690 == null) return;

        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        boolean active = cfg.particleReducer;

        class_7172<?> opt = mc.field_1690.method_42475();
        Enum<?> current = getCurrentEnum(opt);
        if (current == null) return;

        // Takes the constants from the current value's enum class, so the option's enum type is
        // never named here.
        Enum<?>[] constants = (Enum<?>[]) current.getDeclaringClass().getEnumConstants();
        if (constants == null || constants.length == 0) return;

        Enum<?> minimalVal = constants[constants.length - 1];
        for (Enum<?> c : constants) {
            if (c.name().equalsIgnoreCase("MINIMAL")) { minimalVal = c; break; }
        }

        if (active && !wasActive) {
            savedOrdinal = current.ordinal();
            wasActive = true;
        } else if (!active && wasActive) {
            wasActive = false;
            if (savedOrdinal >= 0 && savedOrdinal < constants.length) {
                setEnum((class_7172<Object>) opt, constants[savedOrdinal]);
            }
            savedOrdinal = -1;
            return;
        }

        if (active && !current.equals(minimalVal)) {
            if (savedOrdinal < 0) savedOrdinal = current.ordinal();
            setEnum((class_7172<Object>) opt, minimalVal);
        }
    }

    /**
     * Yields null when the value is not an enum or reading it throws, which makes tick do nothing.
     */
    private static Enum<?> getCurrentEnum(class_7172<?> opt) {
        try {
            Object val = opt.method_41753();
            return (val instanceof Enum) ? (Enum<?>) val : null;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void setEnum(class_7172<T> opt, Enum<?> value) {
        try {
            // A failed write is ignored, so the option stays different from the target and the
            // next tick tries again.
            opt.method_41748((T) value);
        } catch (Exception ignored) {}
    }
}
