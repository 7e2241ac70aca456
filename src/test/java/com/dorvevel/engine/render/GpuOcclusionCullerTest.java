package com.dorvevel.engine.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1588;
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
        List<String> frames = new ArrayList<>();
        for (int frame = 1; frame <= 8; frame++) {
            GpuOcclusionCuller.buildHeightMap();
            // 20 blocks away and 10 below the camera at y 0: under the surface
            frames.add(GpuOcclusionCuller.isReady() + "/"
                    + GpuOcclusionCuller.isEntityVisible(new class_1588(), 20, -10, 0));
        }
        assertEquals(List.of("false/true", "false/true", "false/true", "true/false",
                "true/false", "true/false", "true/false", "true/false"), frames);
    }
}
