package com.dorvevel.engine.mixin.world;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import net.minecraft.class_827;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Extends block entity render distance for all BEs.
 */
@Mixin(class_827.class)
public interface BlockEntityRenderDistanceMixin {

    /**
     * Replaces the returned render distance with the configured
     * distance when that is larger.
     * Controlled by DorvevelEngineConfig.extendedBlockEntityRange and
     * blockEntityRenderDistance.
     */
    @Inject(method = "getRenderDistance", at = @At("RETURN"), cancellable = true, require = 0)
    private void cloudeengine$extendRenderDistance(CallbackInfoReturnable<Integer> cir) {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
        if (!cfg.extendedBlockEntityRange)
            return;
        int configuredDist = cfg.blockEntityRenderDistance;
        int vanillaDist = cir.getReturnValue();
        // The distance can only be raised. A configured value below the original return leaves it
        // unchanged.
        if (configuredDist > vanillaDist) {
            cir.setReturnValue(configuredDist);
        }
    }
}
