/*
 * Drives the static DrawCall and MatrixStackPool pools directly; their state persists between
 * tests in the same JVM.
 */
package com.dorvevel.engine.util;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.class_4587;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The draw-call and matrix-stack pools hand out no object twice and no stack with an earlier borrower's transforms. */
class UtilPoolsTest {

    @Test
    void drawCallPoolHandsOutDistinctObjectsAfterAnOutOfOrderRelease() {
        // Starts from a fully released pool, whatever earlier tests left acquired.
        DrawCall.releaseAll();
        DrawCall a = DrawCall.acquire();
        DrawCall.acquire();
        DrawCall.release(a);
        // Here a is released twice, once alone and once through releaseAll; if the pool then
        // handed it out twice, the two acquires below would be the same object.
        DrawCall.releaseAll();
        assertNotSame(DrawCall.acquire(), DrawCall.acquire());
    }

    @Test
    void matrixStackPoolHandsOutAReturnedStackReset() {
        class_4587 ms = MatrixStackPool.borrow();
        ms.method_22903();
        ms.method_22904(1, 2, 3);
        MatrixStackPool.returnStack(ms);
        class_4587 next = MatrixStackPool.borrow();
        // The pool's hand-out order is not relied on, so the test cycles through up to 32 borrows
        // until the same stack instance comes back.
        for (int i = 0; i < 32 && next != ms; i++) {
            MatrixStackPool.returnStack(next);
            next = MatrixStackPool.borrow();
        }
        assertSame(ms, next);
        assertEquals(new Matrix4f(), next.method_23760().method_23761());
        assertTrue(next.method_22911(), "the stack kept the entry pushed before its return");
    }
}
