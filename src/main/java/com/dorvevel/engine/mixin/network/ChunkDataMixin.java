package com.dorvevel.engine.mixin.network;

import com.dorvevel.engine.world.ChunkUploadGate;

import net.minecraft.class_2666;
import net.minecraft.class_2672;
import net.minecraft.class_2676;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into {@link net.minecraft.class_634}, the client-side network handler.
 *
 * <p>Injects at the head of the handlers for {@link net.minecraft.class_2672}
 * (chunk block data), {@link net.minecraft.class_2676} (light data) and
 * {@link net.minecraft.class_2666} (chunk unload), and reports the affected
 * chunk columns to {@link ChunkUploadGate}.
 *
 * <p>{@code require=0} on every inject prevents a crash if a target method
 * is missing; the tracking for that event is then simply skipped.
 */
@Mixin(class_634.class)
public abstract class ChunkDataMixin {

    /**
     * When block / biome data for a chunk column arrives, notify the
     * upload gate.
     */
    @Inject(method = "onChunkData", at = @At("HEAD"), require = 0)
    private void cloudeengine$onChunkData(class_2672 packet, CallbackInfo ci) {
        // Runs at HEAD and never cancels, so the gate is told about the column before the handler
        // processes the packet, and the handler always still runs.
        int cx = packet.method_11523();
        int cz = packet.method_11524();
        // Block data and light data are reported through separate calls, so the gate records the
        // two arrivals independently for the same column.
        ChunkUploadGate.notifyBlocksReceived(cx, cz);
    }

    /**
     * When light data for a chunk column arrives, notify the upload gate.
     */
    @Inject(method = "onLightUpdate", at = @At("HEAD"), require = 0)
    private void cloudeengine$onLightUpdate(class_2676 packet, CallbackInfo ci) {
        int cx = packet.method_11558();
        int cz = packet.method_11554();
        // The gate is keyed by the same column coordinates as block data, so the two reports for a
        // column meet in one entry.
        ChunkUploadGate.notifyLightReceived(cx, cz);
    }

    /**
     * When a chunk unloads, clear its gate entry.
     */
    @Inject(method = "onUnloadChunk", at = @At("HEAD"), require = 0)
    private void cloudeengine$onUnloadChunk(class_2666 packet, CallbackInfo ci) {
        // Clears the column's entry so a later load at the same coordinates does not see leftover
        // state from the unloaded chunk.
        ChunkUploadGate.invalidate(packet.comp_1726().field_9181, packet.comp_1726().field_9180);
    }
}
