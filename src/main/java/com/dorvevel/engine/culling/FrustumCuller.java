package com.dorvevel.engine.culling;

import com.dorvevel.engine.compat.ModCompatLayer;
import com.dorvevel.engine.config.DorvevelEngineConfig;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/**
 * FrustumCuller — frustum clipping delle entità su CPU.
 * Usa JOML FrustumIntersection per il test AABB.
 *
 *  - Headroom esteso quando Iris è presente
 *  - Nessun culling quando il mod entity-culling è presente
 */
public final class FrustumCuller {

    private static final FrustumIntersection frustum = new FrustumIntersection();
    private static volatile boolean captured = false;

    private FrustumCuller() {}

    /**
     * If set() throws, captured keeps its previous value.
     */
    public static void captureFrame(Matrix4f projView) {
        frustum.set(projView);
        captured = true;
    }

    public static void endFrame() {
        captured = false;
    }

    /**
     * A disabled option, a compat mod, a missing capture or any exception all return true. An
     * entity is dropped only after a completed test places it outside.
     */
    public static boolean isVisible(net.minecraft.class_1297 entity) {
        if (!DorvevelEngineConfig.get().frustumCulling) return true;
        // Non cullare se un altro mod di culling è già presente
        if (ModCompatLayer.isEntityCullingPresent()) return true;
        if (!captured) return true;

        try {
            // Headroom più grande con Iris
            float margin = ModCompatLayer.isIrisPresent() ? 4.0f : 2.0f;
            net.minecraft.class_238 bb = entity.method_5829();
            return frustum.testAab(
                    (float)(bb.field_1323 - margin),
                    (float)(bb.field_1322 - margin),
                    (float)(bb.field_1321 - margin),
                    (float)(bb.field_1320 + margin),
                    (float)(bb.field_1325 + margin),
                    (float)(bb.field_1324 + margin)
            );
        } catch (Exception e) {
            return true;
        }
    }
}
