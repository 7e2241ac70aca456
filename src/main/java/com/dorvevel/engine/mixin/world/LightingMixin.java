/*
 * Forwards each block rerender request on class_638 to LightingBatcher as a packed long position,
 * which ClientTickMixin drains once per tick.
 */
package com.dorvevel.engine.mixin.world;

import com.dorvevel.engine.memory.LightingBatcher;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_638.class)
public abstract class LightingMixin {

        /**
         * Not cancellable, so the original method always runs; old and cur are ignored, so every
         * call queues the position, including repeats.
         */
        @Inject(method = "scheduleBlockRerenderIfNeeded", at = @At("HEAD"), require = 0)
        private void cloudeengine$onBlockRerender(
                        class_2338 pos, class_2680 old, class_2680 cur, CallbackInfo ci) {
                // Feed the packed block position into the lighting batcher.
                LightingBatcher.enqueue(pos.method_10063());
        }
}
