/*
 * Hooks the particle manager so that ParticleOptimizer's live count follows particles as they are
 * admitted, removed by the tick and cleared with the world, and so that a rejected particle is
 * never created.
 */
package com.dorvevel.engine.mixin.world;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.perf.ParticleOptimizer;
import com.dorvevel.engine.perf.SmartParticleCuller;

import net.minecraft.class_2394;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Checks each particle added against ParticleOptimizer and SmartParticleCuller (whose settings rows
 * flip particleOptimizer), and keeps ParticleOptimizer's live count.
 */
@Mixin(class_702.class)
public abstract class ParticleManagerMixin {

    @Inject(method = "addParticle", at = @At("HEAD"), cancellable = true, require = 0)
    private void cloudeengine$onAddParticle(class_2394 parameters, double x, double y, double z,
            double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable<class_703> cir) {
        // Since && binds tighter than ||, SmartParticleCuller is asked only while
        // particleOptimizer is on, and ParticleOptimizer is asked every time.
        if (!ParticleOptimizer.isParticleAllowed(x, y, z)
                || DorvevelEngineConfig.get().particleOptimizer && !SmartParticleCuller.isAllowed(x, y, z)) {
            // Setting a return value from the head cancels addParticle, so the caller receives
            // null and nothing is built.
            cir.setReturnValue(null);
            return;
        }
        // Only admitted particles are counted, so the count matches what tick later removes.
        ParticleOptimizer.notifyParticleAdded();
    }

    /** The world changed, and with it every particle is gone. */
    @Inject(method = "setWorld", at = @At("HEAD"), require = 0)
    private void cloudeengine$onSetWorld(CallbackInfo ci) {
        ParticleOptimizer.resetCount();
    }

    /** Each particle the tick removes. */
    @Inject(method = "tick", at = @At(value = "INVOKE", target = "Ljava/util/Iterator;remove()V"), require = 0)
    private void cloudeengine$onParticleRemoved(CallbackInfo ci) {
        // Runs once per Iterator.remove call inside tick, lowering the count by one each time.
        ParticleOptimizer.notifyParticleRemoved();
    }
}
