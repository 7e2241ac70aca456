/*
 * Once per client tick, before the tick body runs, takes the latency from the player-list entry of
 * the local player and records it with HighPingAdapter.
 */
package com.dorvevel.engine.mixin.network;

import com.dorvevel.engine.network.HighPingAdapter;

import net.minecraft.class_310;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class PingMixin {

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void cloudeengine$updatePingFromPlayerList(CallbackInfo ci) {
        class_310 mc = (class_310)(Object)this;
        // Without a world and a player there is no entry to read, so the tick records nothing.
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        var nh = mc.method_1562();
        if (nh == null) return;

        // The entry can be null, for example when the list does not contain the player yet; that
        // tick then records no ping.
        class_640 entry = nh.method_2871(mc.field_1724.method_5667());
        if (entry == null) return;

        int ping = entry.method_2959();
        HighPingAdapter.recordPing(ping);
    }
}
