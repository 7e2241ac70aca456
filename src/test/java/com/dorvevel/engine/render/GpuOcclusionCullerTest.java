package com.dorvevel.engine.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1588;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;

/** The height map, run as GameRendererMixin runs it at each renderWorld HEAD. */
class GpuOcclusionCullerTest {

    @Test
    void theSampledMapStaysReadyAndCullsUntilTheNextSample() {
        DorvevelEngineConfig.set(new DorvevelEngineConfig());   // gpuOcclusionCulling is on
        class_310 mc = new class_310();
        mc.field_1687 = new class_638();                        // surface at y 64
        mc.field_1724 = new class_746(UUID.randomUUID());
        mc.field_1773.method_19418().y = 70;                    // the camera above it
        List<String> frames = new ArrayList<>();
        for (int frame = 1; frame <= 8; frame++) {
            GpuOcclusionCuller.buildHeightMap();
            // 20 blocks away and 10 below the camera at y 70: under the surface
            frames.add(GpuOcclusionCuller.isReady() + "/"
                    + GpuOcclusionCuller.isEntityVisible(new class_1588(), 20, -10, 0));
        }
        assertEquals(List.of("false/true", "false/true", "false/true", "true/false",
                "true/false", "true/false", "true/false", "true/false"), frames);

        // The surface at y 64 on the camera's Z line (z 0), at y 40 in a valley from z 20 on.
        mc.field_1687 = new class_638() {
            @Override public int method_8624(class_2902.class_2903 type, int x, int z) { return z < 20 ? 64 : 40; }
        };
        for (int frame = 1; frame <= 4; frame++) GpuOcclusionCuller.buildHeightMap();
        // A mob standing at y 50 in the valley at z 30, above its own surface
        boolean valleyMob = GpuOcclusionCuller.isEntityVisible(new class_1588(), 20, -20, 30);
        // The camera in a cave at y 30 and a mob 20 blocks along the same cave
        mc.field_1773.method_19418().y = 30;
        for (int frame = 1; frame <= 4; frame++) GpuOcclusionCuller.buildHeightMap();
        boolean caveMob = GpuOcclusionCuller.isEntityVisible(new class_1588(), 20, 0, 0);
        assertEquals("valley true, cave true", "valley " + valleyMob + ", cave " + caveMob);
    }
}
