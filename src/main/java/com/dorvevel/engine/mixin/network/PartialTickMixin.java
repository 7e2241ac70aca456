package com.dorvevel.engine.mixin.network;

import com.dorvevel.engine.network.HighPingAdapter;
import com.dorvevel.engine.network.OptOutProtocol;

import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands the frame's partial tick through HighPingAdapter, which dampens it during a ping spike,
 * unless the server sent the opt-out.
 */
@Mixin(class_9779.class)
public abstract class PartialTickMixin {

    @Inject(method = "method_60637", at = @At("RETURN"), cancellable = true, require = 0)
    private void cloudeengine$dampenPartialTick(boolean ignoreFreeze, CallbackInfoReturnable<Float> cir) {
        if (OptOutProtocol.isServerOptedOut()) return;
        cir.setReturnValue(HighPingAdapter.getPartialTickFactor(cir.getReturnValueF()));
    }
}
