/*
 * At the head of each connection teardown, clears the high-ping adapter and the opt-out protocol's
 * session state, so nothing from the closed connection reaches the next one.
 */
package com.dorvevel.engine.mixin.network;

import com.dorvevel.engine.network.HighPingAdapter;
import com.dorvevel.engine.network.OptOutProtocol;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public abstract class NetworkChannelMixin {

    /**
     * require = 0 lets the mixin apply without this hook if handleDisconnection is not found.
     */
    @Inject(method = "handleDisconnection", at = @At("HEAD"), require = 0)
    private void cloudeengine$onDisconnect(CallbackInfo ci) {
        HighPingAdapter.reset();
        OptOutProtocol.resetSession();
    }
}
