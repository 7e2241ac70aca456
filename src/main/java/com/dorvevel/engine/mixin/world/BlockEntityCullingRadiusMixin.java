package com.dorvevel.engine.mixin.world;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2573;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2625;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Radius-based culling for selected block entity types.
 *
 * Renders these BEs only within a configurable radius to reduce GPU draw calls.
 * Hooks the render() method and filters by BE type + distance.
 */
@Mixin(class_824.class)
public abstract class BlockEntityCullingRadiusMixin {

    /**
     * Distance-based culling for selected block entity types.
     *
     * Targets: render(BE, float, MatrixStack, VertexConsumerProvider)
     */
    @Inject(method = "render(Lnet/minecraft/block/entity/BlockEntity;FLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private <T extends class_2586> void cloudeengine$cullDecorativeBEsByRadius(
            T blockEntity, float tickDelta,
            class_4587 matrices, class_4597 vertexConsumers,
            CallbackInfo ci) {

        // This hooks the same method head as BlockEntityCullingMixin. If either cancels, the
        // render is skipped, so these three types get the smaller of the two limits.
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (!cfg.blockEntityRenderCulling) {
            return; // Entire culling system disabled
        }

        int radiusBlocks = cfg.blockEntityCullingRadius;
        // Unlike the general cull, a value of 0 or below turns this filter off instead of culling
        // everything.
        if (radiusBlocks <= 0) {
            return; // Radius culling disabled
        }

        // Only these three block entity types are culled by radius
        if (!(blockEntity instanceof class_2595 ||
                blockEntity instanceof class_2625 ||
                blockEntity instanceof class_2573)) {
            // All other types fall through untouched here. Only the general distance cull can
            // still apply to them.
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) {
            return;
        }

        class_2338 pos = blockEntity.method_11016();
        class_243 camPos = mc.field_1724.method_33571();

        // Measured to the block centre, just as in the general cull.
        double dx = pos.method_10263() + 0.5 - camPos.field_1352;
        double dy = pos.method_10264() + 0.5 - camPos.field_1351;
        double dz = pos.method_10260() + 0.5 - camPos.field_1350;
        double distSq = dx * dx + dy * dy + dz * dz;

        // Cast before multiplying to stay clear of int overflow. For example, radius 32 gives
        // 1024, so a chest 40 blocks away (1600) is culled.
        double radiusSq = (double) radiusBlocks * radiusBlocks;

        if (distSq > radiusSq) {
            ci.cancel();
        }
    }
}
