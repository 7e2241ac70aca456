package com.dorvevel.engine.mixin.world;

import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hook at the start of tickBlockEntities(); currently does nothing.
 */
@Mixin(class_1937.class)
public abstract class BlockEntityTickMixin {

    // require=0: the mixin does not fail if the target method is missing.
    @Inject(method = "tickBlockEntities", at = @At("HEAD"), require = 0)
    private void cloudeengine$onTickBlockEntitiesStart(CallbackInfo ci) {
        // Intentionally empty.
    }
}
