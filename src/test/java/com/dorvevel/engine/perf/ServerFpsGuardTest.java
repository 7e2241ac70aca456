/*
 * Checks that a sudden FPS drop after a steady window counts as server strain. setFps writes
 * FrameStats' private static smoothFps through reflection, and DynamicFpsControllerTest uses it
 * too. tearDown restores 60 fps and resets the guard.
 */
package com.dorvevel.engine.perf;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvevel.engine.hud.FrameStats;

import java.lang.reflect.Field;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerFpsGuardTest {

    static void setFps(float fps) throws Exception {
        Field f = FrameStats.class.getDeclaredField("smoothFps");
        f.setAccessible(true);
        // The null receiver works because smoothFps is static.
        f.setFloat(null, fps);
    }

    @AfterEach
    void tearDown() throws Exception {
        setFps(60f);
        ServerFpsGuard.reset();
    }

    @Test
    void aDropBelowTheWindowsFloorIsServerStrain() throws Exception {
        class_310 mc = new class_310();
        mc.field_1687 = new class_638();
        ServerFpsGuard.reset();
        setFps(60f);
        // 60 ticks at a steady 60 fps set the window; one tick at 30 then reads as level 3 strain.
        for (int i = 0; i < 60; i++) ServerFpsGuard.tick();
        assertTrue(ServerFpsGuard.isServer());
        setFps(30f);
        ServerFpsGuard.tick();
        assertEquals(3, ServerFpsGuard.getIntensityLevel());
    }
}
