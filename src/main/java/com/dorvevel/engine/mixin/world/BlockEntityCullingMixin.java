/*
 * Skips rendering a block entity when culling is on and the block's centre is farther from the
 * player's camPos position than the configured cull distance.
 */
package com.dorvevel.engine.mixin.world;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Simple block entity culling to reduce GPU overdraw.
 *
 * Injects at render(BlockEntity, float, MatrixStack, VCP) and performs
 * distance-based culling before the render call.
 */
@Mixin(class_824.class)
public abstract class BlockEntityCullingMixin {

    /**
     * Cancelling at HEAD skips the whole render call for this one block entity; require = 0 lets
     * the mixin apply even when this descriptor matches nothing.
     */
    @Inject(method = "render(Lnet/minecraft/block/entity/BlockEntity;FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private <T extends class_2586> void cloudeengine$cullDistantBlockEntities(
            T blockEntity, float tickDelta,
            class_4587 matrices, class_4597 vertexConsumers,
            CallbackInfo ci) {

        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (!cfg.blockEntityRenderCulling) {
            return;
        }

        // Without a client or a player there is no reference point, so nothing is culled.
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }

        class_2338 pos = blockEntity.method_11016();
        class_243 camPos = mc.field_1724.method_33571();

        // Adding 0.5 measures from the block's centre; e.g. block (10,64,10) and camPos
        // (0.5,64.5,0.5) give dx 10, dy 0, dz 10, distSq 200.
        double dx = pos.method_10263() + 0.5 - camPos.field_1352;
        double dy = pos.method_10264() + 0.5 - camPos.field_1351;
        double dz = pos.method_10260() + 0.5 - camPos.field_1350;
        double distSq = dx * dx + dy * dy + dz * dz;

        int cullDist = cfg.blockEntityCullDistance;
        // The double cast keeps large distances from overflowing int; a negative setting squares
        // to the same value as its positive counterpart.
        double cullDistSq = (double) cullDist * cullDist;

        // Strictly greater, so the boundary renders: with distSq 200, a distance of 14 (196) culls
        // and 15 (225) keeps.
        if (distSq > cullDistSq) {
            ci.cancel();
        }
    }
}
