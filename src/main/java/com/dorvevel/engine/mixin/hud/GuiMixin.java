/*
 * After the render method returns, passes its draw context and a float taken from the tick counter
 * to DorvevelEngineHud.render, so the overlay draws after that method's own output.
 */
package com.dorvevel.engine.mixin.hud;

import com.dorvevel.engine.hud.DorvevelEngineHud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(net.minecraft.class_329.class)
public abstract class GuiMixin {

    /**
     * With require = 0, a missing target only skips this hook instead of failing startup.
     */
    @Inject(
        method = "render",
        at = @At("RETURN"),
        require = 0
    )
    private void cloudeengine$renderHud(net.minecraft.class_332 context,
                                         net.minecraft.class_9779 tickCounter,
                                         CallbackInfo ci) {
        DorvevelEngineHud.render(context, tickCounter.method_60637(true));
    }
}
