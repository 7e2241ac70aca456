package com.dorvevel.engine.mixin.world;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reduces texture animation work by letting only every second animation
 * tick/upload through.
 *
 * Targets: net.minecraft.client.texture.SpriteContents$Animation (private inner
 * class)
 *
 * Controlled by DorvevelEngineConfig.animationThrottling.
 */
@Mixin(targets = "net.minecraft.client.texture.SpriteContents$Animation")
public abstract class AnimationThrottleMixin {

    /**
     * Each animated sprite keeps one parity per hook, so each hook skips every second call for that
     * sprite. A call let through sets the parity of the hooked call it makes (tick() calls
     * tick(II), which calls upload(II)) so that this call is let through too: the sprite then
     * steps and uploads at half rate, not at a quarter or less.
     */
    @Unique
    private int cloudeengine$tickParity = 0;
    @Unique
    private int cloudeengine$uploadParity = 0;
    @Unique
    private int cloudeengine$tickVParity = 0;

    @Inject(method = "tick(II)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void cloudeengine$throttleTick_II(int frameX, int frameY, CallbackInfo ci) {
        if (!DorvevelEngineConfig.get().animationThrottling)
            return;
        // The toggle happens before the test, so calls 1, 3, 5… after start are cancelled and
        // calls 2, 4… run (a call from a let-through tick() finds the parity at 1 and runs).
        cloudeengine$tickParity ^= 1;
        if (cloudeengine$tickParity == 1) {
            ci.cancel();
        } else {
            cloudeengine$uploadParity = 1;
        }
    }

    @Inject(method = "upload(II)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void cloudeengine$throttleUpload_II(int frameX, int frameY, CallbackInfo ci) {
        if (!DorvevelEngineConfig.get().animationThrottling)
            return;
        // Skip every other texture upload for animation frames.
        cloudeengine$uploadParity ^= 1;
        if (cloudeengine$uploadParity == 1) {
            ci.cancel();
        }
    }

    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void cloudeengine$throttleTick_V(CallbackInfo ci) {
        if (!DorvevelEngineConfig.get().animationThrottling)
            return;
        cloudeengine$tickVParity ^= 1;
        if (cloudeengine$tickVParity == 1) {
            ci.cancel();
        } else {
            cloudeengine$tickParity = 1;
        }
    }
}
