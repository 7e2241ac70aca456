/*
 * Checks that ResettableQueue keeps FIFO order after growing past its starting capacity of 2, and
 * that clear resets both reading and writing so a shorter refill ends where it should.
 */
package com.dorvevel.engine.render.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ResettableQueueTest {

    @Test
    void staysFifoAfterGrowthAndClear() {
        ResettableQueue<Integer> q = new ResettableQueue<>(2);
        for (int i = 0; i < 5; i++) {
            q.ensureCapacity(1);
            q.add(i);
        }
        assertEquals(0, q.poll());
        // Clear is called with four items still unread.
        q.clear();
        for (int i = 10; i < 13; i++) {
            q.ensureCapacity(1);
            q.add(i);
        }
        for (int i = 10; i < 13; i++) assertEquals(i, q.poll());
        // Nothing the earlier, longer frame added is handed out again.
        assertFalse(q.hasNext());
    }
}
