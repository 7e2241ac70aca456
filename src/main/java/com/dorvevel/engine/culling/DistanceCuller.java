package com.dorvevel.engine.culling;

import com.dorvevel.engine.config.DorvevelEngineConfig;

/**
 * DistanceCuller — culling spaziale globale entità.
 */
public final class DistanceCuller {

    private DistanceCuller() {}

    // Player remoti a meno di questa distanza (al quadrato) non vengono mai soppressi
    private static final double PVP_SAFE_DIST_SQ = 400.0;

    // Per entità decorative a distanza, aumentare culling
    private static final float DECORATIVE_SCALE = 0.5f; // Decorative 2x più aggressive

    /**
     * Controlla se un'entità dovrebbe essere renderizzata.
     */
    public static boolean shouldRender(net.minecraft.class_1297 entity, double distSq) {
        // The checks run in order: config switch, then the local entity, then class_1657 within 20
        // blocks (400 squared), and only then the distance limit.
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (!cfg.entityRenderCulling) return true;

        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();

        // Player locale sempre visibile
        if (mc != null && mc.field_1724 != null && entity == mc.field_1724) return true;

        // Player remoti mai soppressi sotto PVP_SAFE_DIST_SQ
        if (entity instanceof net.minecraft.class_1657 && distSq <= PVP_SAFE_DIST_SQ) return true;

        // cullDist is a linear distance in blocks. It is squared below so it compares with distSq.
        double cullDist = cfg.entityRenderCullDistance;

        // Decorative entity più aggressive
        String className = entity.getClass().getSimpleName();
        double effectiveCullSq;
        // Decorative classes get half the distance, which is a quarter of the squared limit. A
        // cull distance of 64 gives 32 blocks, or 1024 squared. At runtime the classes carry
        // intermediary names (class_1533 for an item frame), so decorations (class_1530: item
        // frames, paintings), armor stands (class_1531) and dropped items (class_1542) count by type.
        if (isDecorativeEntity(className) || entity instanceof net.minecraft.class_1530
                || entity instanceof net.minecraft.class_1531 || entity instanceof net.minecraft.class_1542) {
            effectiveCullSq = (cullDist * DECORATIVE_SCALE) * (cullDist * DECORATIVE_SCALE);
        } else {
            effectiveCullSq = cullDist * cullDist;
        }

        // Exactly at the limit still renders.
        return distSq <= effectiveCullSq;
    }
    /**
     * Controlla se lo squaredDistance è dentro il render distance.
     */
    public static boolean isWithinRange(double squaredDistance) {
        if (!DorvevelEngineConfig.get().distanceCulling) return true;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc == null || mc.field_1690 == null) return true;
        int rd = mc.field_1690.method_42503().method_41753(); // render distance in chunk
        // rd chunks times 16 blocks. rd 12 gives 192 blocks, a limit of 36864 squared. The test is
        // strict, so an entity exactly at the edge is culled.
        double maxDist = rd * 16.0;
        return squaredDistance < maxDist * maxDist;
    }

    /**
     * Controlla distanza 3D, frustum e occlusione: entità DENTRO range = visibile.
     */
    public static boolean shouldRender(
            net.minecraft.class_1297 entity, double camX, double camY, double camZ) {
        double dx = entity.method_23317() - camX;
        double dy = entity.method_23318() - camY;
        double dz = entity.method_23321() - camZ;
        double distSq = dx*dx + dy*dy + dz*dz;
        // The cheap distance checks come first. The frustum and occlusion tests run only for
        // entities inside both distance limits.
        if (!isWithinRange(distSq)) return false;
        if (!shouldRender(entity, distSq)) return false;
        if (!FrustumCuller.isVisible(entity)) return false;
        if (!OcclusionCuller.isVisible(entity, camX, camY, camZ)) return false;
        return true;
    }

    private static boolean isDecorativeEntity(String simpleClassName) {
        // Matches on the runtime class's own simple name, not its supertypes, so it only finds
        // classes that carry readable names; shouldRender also tests the vanilla types.
        return simpleClassName.contains("ItemFrame")
                || simpleClassName.contains("ArmorStand")
                || simpleClassName.contains("Painting")
                || simpleClassName.contains("ItemEntity")
                || simpleClassName.contains("GlowItemFrame")
                || simpleClassName.contains("LeashKnot")
                || simpleClassName.contains("DecorationEntity");
    }
}
