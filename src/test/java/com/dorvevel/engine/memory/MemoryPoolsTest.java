/*
 * Mutates the shared config returned by get() and, after each test, installs the copy taken when
 * the test instance was built. The pool test releases a 1000-byte buffer and then asks for 30 000
 * bytes, so handing back the small buffer would fail; the optimizer test checks that apply changes
 * nothing while off and that ten applies with it on settle at 32.
 */
package com.dorvevel.engine.memory;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MemoryPoolsTest {

    private final DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
    private final DorvevelEngineConfig snapshot = DorvevelEngineConfig.copy(cfg);

    @AfterEach
    void tearDown() { DorvevelEngineConfig.set(snapshot); }

    @Test
    void chunkBufferPoolNeverHandsOutLessThanAsked() {
        cfg.memoryOptimizer = true;
        ChunkBufferPool.release(ByteBuffer.allocateDirect(1000));
        assertTrue(ChunkBufferPool.acquire(30_000).capacity() >= 30_000);
    }

    @Test
    void gcOptimizerKeepsItsSwitchAndItsCaps() {
        cfg.gcOptimization = false;
        int before = GcOptimizer.getBufferPoolSize(0);
        GcOptimizer.apply();
        assertEquals(before, GcOptimizer.getBufferPoolSize(0));
        cfg.gcOptimization = true;
        for (int i = 0; i < 10; i++) GcOptimizer.apply();
        assertEquals(32, GcOptimizer.getBufferPoolSize(0));
    }
}
