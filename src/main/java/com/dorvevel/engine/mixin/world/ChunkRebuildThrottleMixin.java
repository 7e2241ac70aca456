package com.dorvevel.engine.mixin.world;

import com.dorvevel.engine.perf.ChunkRenderOptimizer;

import net.minecraft.class_2338;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin on a chunk builder inner class; it skips a rebuild the per-tick cap, the build-time budget
 * or the far-chunk LOD scheduler does not allow.
 */
@Mixin(class_846.class_851.class)
public abstract class ChunkRebuildThrottleMixin {

    @Inject(method = "rebuild", at = @At("HEAD"), cancellable = true, require = 0)
    private void cloudeengine$throttleRebuild(CallbackInfo ci) {
        class_2338 origin = ((class_846.class_851) (Object) this).method_3670();
        if (!ChunkRenderOptimizer.allowRebuildForChunk(origin.method_10263() >> 4, origin.method_10260() >> 4)) ci.cancel();
    }
}
