/*
 * Runs at the head of the dispatcher's entity render call and decides whether each entity is
 * drawn, cancelling the call through ci when it is not. Three entity cases go straight to
 * GpuResidentDrawer with distance 0 and return early. All others pass a cull-distance check, then
 * a short-circuited chain of culler, occlusion, budget, pixel-size and LOD tests, then the
 * per-frame budget. Entities that survive are counted and registered with the stack, batch and
 * instance systems, and their detail factor is stored in VulkanInstance.CURRENT_ENTITY_DETAIL for
 * the renderer hooks. Any exception is swallowed, so the original render goes ahead.
 */
package com.dorvevel.engine.mixin.entity;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.culling.DistanceCuller;
import com.dorvevel.engine.entity.EntityBudgetManager;
import com.dorvevel.engine.entity.EntityFrameBudget;
import com.dorvevel.engine.entity.EntityLodSystem;
import com.dorvevel.engine.entity.EntityRenderBridge;
import com.dorvevel.engine.entity.EntityStackManager;
import com.dorvevel.engine.render.EntityBatchCoordinator;
import com.dorvevel.engine.render.GpuOcclusionCuller;
import com.dorvevel.engine.render.GpuResidentDrawer;
import com.dorvevel.engine.render.InstanceBatchRenderer;
import com.dorvevel.engine.render.VulkanEntityRenderer;
import com.dorvevel.engine.util.VulkanInstance;

import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1511;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Entity-Rendering-Culling.
 *
 *  1. Spieler / Kristall / eigener Spieler → sofort an GpuResidentDrawer, nie gecullt.
 *  2. Cull-Distanz → Rendern abbrechen (Items und XP-Orbs mit fester 24-Block-Grenze);
 *     danach DistanceCuller (Render-Distanz, Frustum), Okklusion, Budget-Manager und LOD.
 *  3. Frame-Budget → harte Grenze pro Frame für entfernte Entities.
 */
@Mixin(class_898.class)
public abstract class EntityCullingMixin {

    /**
     * Squared limit for the two types on the fixed 24-block path, compared against distSq so no
     * square root is needed: 24 × 24 = 576.
     */
    private static final double DIST_SQ_ITEM = 24.0 * 24.0;

    /**
     * Injects at HEAD with cancellable set, so ci.cancel() skips the original render; require = 0
     * lets loading continue if the target is not matched.
     */
    @Inject(method = "render(Lnet/minecraft/entity/Entity;DDDFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V", at = @At("HEAD"), cancellable = true, require = 0)
    private <E extends class_1297> void cloudeengine$cullEntities(
            E entity, double x, double y, double z, float yaw,
            class_4587 matrices, class_4597 vertexConsumers, int light,
            CallbackInfo ci) {
        try {
            // Set before any early return so that EntityStackLabelMixin's RETURN hook can read
            // back which entity is being drawn.
            EntityRenderBridge.CURRENT_ENTITY.set(entity);
            if (entity instanceof class_1657) {
                // These cases pass distance 0.0, and the return skips every culling step below.
                VulkanInstance.CURRENT_ENTITY_DETAIL.set(GpuResidentDrawer.submitAndGetDetail(entity, 0.0));
                return;
            }
            if (entity instanceof class_1511) {
                VulkanInstance.CURRENT_ENTITY_DETAIL.set(GpuResidentDrawer.submitAndGetDetail(entity, 0.0));
                return;
            }
            class_310 mc = class_310.method_1551();
            // mc and its field are null-checked before the identity comparison, so the check
            // simply fails when either is unset.
            if (mc != null && mc.field_1724 != null && entity == mc.field_1724) {
                VulkanInstance.CURRENT_ENTITY_DETAIL.set(GpuResidentDrawer.submitAndGetDetail(entity, 0.0));
                return;
            }

            // Squared length of the x, y, z arguments; an offset of (3, 4, 0) gives 25.
            double distSq = x * x + y * y + z * z;

            // Cull-Distanz
            if (DorvevelEngineConfig.get().entityRenderCulling) {
                // Cast to double before multiplying so the product of two ints cannot overflow; a
                // distance of 64 gives 4096.
                double configDistSq = (double) DorvevelEngineConfig.get().entityRenderCullDistance *
                        DorvevelEngineConfig.get().entityRenderCullDistance;

                if (!(entity instanceof class_1542) && !(entity instanceof class_1303)) {
                    if (distSq > configDistSq) { ci.cancel(); return; }
                } else {
                    // An entity of these two types at offset (25, 0, 0) gives 625 > 576 and is
                    // cancelled, whatever the configured distance.
                    if (distSq > DIST_SQ_ITEM) { ci.cancel(); return; }
                }
            }

            // Render-Distanz, Frustum, Okklusion, Budget-Manager und LOD
            if (!DistanceCuller.shouldRender(entity, entity.method_23317() - x, entity.method_23318() - y, entity.method_23321() - z)
                    || !GpuOcclusionCuller.isEntityVisible(entity, x, y, z)
                    || !EntityBudgetManager.shouldRender(entity, distSq)
                    || EntityLodSystem.isPixelTooSmall(entity.method_17682(), distSq)
                    || EntityLodSystem.getTier(entity, distSq) == EntityLodSystem.LodTier.MINIMAL && EntityLodSystem.shouldSkipMinimal(entity)) {
                // The || chain stops at the first failing test, so later checks such as the budget
                // manager are not consulted for rejected entities; since && binds tighter, the
                // MINIMAL tier only cancels when shouldSkipMinimal also holds.
                ci.cancel();
                return;
            }

            // Frame-Budget
            DorvevelEngineConfig budgetCfg = DorvevelEngineConfig.get();
            // A max of 0 or less disables the frame budget even when the flag is on.
            if (budgetCfg.entityFrameBudget && budgetCfg.entityFrameBudgetMax > 0) {
                if (EntityFrameBudget.isOverBudget(budgetCfg.entityFrameBudgetMax)) {
                    double minDist = budgetCfg.entityFrameBudgetMinDist;
                    // Over budget, only entities beyond minDist are cancelled: with minDist 16,
                    // anything past distSq 256 is dropped while nearer ones still render.
                    if (distSq > minDist * minDist) { ci.cancel(); return; }
                }
            }

            // Only entities that were not cancelled are counted toward the frame budget and stacked.
            EntityFrameBudget.increment();
            // Registration happens only after every cancel branch has been passed, so this hook
            // never registers a cancelled entity.
            EntityStackManager.register(entity);
            EntityBatchCoordinator.recordEntity(entity);
            // The stored detail is the product of both submit results, so 0.5 and 0.5 give 0.25;
            // EntityRendererMixin sets it back to 1.0 after the render.
            InstanceBatchRenderer.enqueue(entity);
            // Entity mit Distanz an GpuResidentDrawer und den Batch-Renderer übergeben
            VulkanInstance.CURRENT_ENTITY_DETAIL.set(GpuResidentDrawer.submitAndGetDetail(entity, distSq)
                    * VulkanEntityRenderer.submitEntity(entity, distSq));

        } catch (Exception ignored) {}
    }
}
