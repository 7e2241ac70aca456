package com.dorvevel.engine.mixin.network;

import com.dorvevel.engine.network.NetworkOptimizer;
import com.dorvevel.engine.network.SafePacketListener;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import net.minecraft.class_2535;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into {@link net.minecraft.class_2535}, the client-side
 * {@code ClientConnection}. Injects into {@code channelActive} so socket-level
 * options can be applied once the Netty channel goes active.
 *
 * <p>{@link NetworkOptimizer#configureChannel} is scheduled onto the client
 * thread via {@code mc.execute} when a client instance exists, and run
 * directly otherwise.
 *
 * <p>{@code require = 0} means this is non-fatal — if {@code channelActive}
 * cannot be found the injection is skipped rather than crashing.
 */
@Mixin(class_2535.class)
public abstract class ClientConnectionMixin {

    /**
     * This is the shadowed Netty channel of this connection. It is read at RETURN of channelActive
     * and checked for null before use.
     */
    @Shadow private Channel field_11651;

    @Inject(method = "channelActive", at = @At("RETURN"), require = 0)
    private void cloudeengine$onChannelActive(ChannelHandlerContext ctx, CallbackInfo ci) {
        // The channel is captured into a local, so the deferred lambda keeps this channel even if
        // the field changes before the lambda runs.
        Channel ch = field_11651;
        if (ch == null) return;
        class_310 mc = class_310.method_1551();
        if (mc != null) {
            // With a client present, configuration happens later on the client thread, not inside
            // channelActive itself.
            mc.execute(() -> NetworkOptimizer.configureChannel(ch));
        } else {
            // With no client instance, the options are applied immediately on the calling thread.
            NetworkOptimizer.configureChannel(ch);
        }
    }

    /** Each incoming packet, on the network thread, counted by the packet-flood watch. */
    @Inject(method = "channelRead0", at = @At("HEAD"), require = 0)
    private void cloudeengine$onPacket(CallbackInfo ci) {
        SafePacketListener.onPacketReceived();
    }
}
