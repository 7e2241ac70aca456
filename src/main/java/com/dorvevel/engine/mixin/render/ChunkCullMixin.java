package com.dorvevel.engine.mixin.render;

import com.dorvevel.engine.culling.ChunkFrustumCuller;

import net.minecraft.class_238;
import net.minecraft.class_4604;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Mixin on {@code class_761} (WorldRenderer): each built chunk's box in applyFrustum is also
 * tested by the {@link ChunkFrustumCuller}.
 */
@Mixin(class_761.class)
public abstract class ChunkCullMixin {

    @Redirect(method = "method_34810", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4604;method_23093(Lnet/minecraft/class_238;)Z"), require = 0)
    private boolean cloudeengine$cullChunk(class_4604 frustum, class_238 box) {
        return ChunkFrustumCuller.isChunkVisible((float) box.field_1323, (float) box.field_1322, (float) box.field_1321)
                && frustum.method_23093(box);
    }
}
