/*
 * Checks that FastMath.atan2 stays within 0.01 radians of Math.atan2, at 45 degrees and in the
 * second quadrant.
 */
package com.dorvevel.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FastMathTest {

    @Test
    void atan2IsCloseToTheTrueAngle() {
        assertEquals(Math.PI / 4, FastMath.atan2(1f, 1f), 0.01);
        assertEquals(Math.atan2(3, -1), FastMath.atan2(3f, -1f), 0.01);
    }
}
