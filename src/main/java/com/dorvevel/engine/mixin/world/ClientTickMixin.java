/*
 * Runs the engine's per-tick work after each client tick, in a fixed order: chunk-render and
 * upload frame state, network, particle, FPS and memory controllers, the lighting queue, the
 * server guard, world-join smoothing and, if a player exists, predictive chunk handling.
 */
package com.dorvevel.engine.mixin.world;

import com.dorvevel.engine.memory.LightingBatcher;
import com.dorvevel.engine.network.SafePacketListener;
import com.dorvevel.engine.perf.ChunkRenderOptimizer;
import com.dorvevel.engine.perf.DynamicFpsController;
import com.dorvevel.engine.perf.MemoryOptimizer;
import com.dorvevel.engine.perf.ParticleOptimizer;
import com.dorvevel.engine.perf.ParticleReducer;
import com.dorvevel.engine.perf.ServerFpsGuard;
import com.dorvevel.engine.perf.SmartParticleCuller;
import com.dorvevel.engine.world.AsyncChunkUploadGate;
import com.dorvevel.engine.world.HighRenderDistanceManager;
import com.dorvevel.engine.world.PredictiveChunkManager;
import com.dorvevel.engine.world.WorldJoinSmoother;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives the engine's per-tick work at the end of each client tick:
 *   - ChunkRenderOptimizer.beginTick()
 *   - PredictiveChunkManager.onPlayerTick() when a player exists
 */
@Mixin(class_310.class)
public abstract class ClientTickMixin {

    /**
     * TAIL places these calls after the client's own tick work; require = 0 leaves the client tick
     * untouched if the method is not found.
     */
    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void cloudeengine$onTick(CallbackInfo ci) {
        // The cast goes through Object because the mixin type is not a class_310 at compile time;
        // at runtime this is the client instance.
        class_310 mc = (class_310)(Object)this;

        // Frame control
        ChunkRenderOptimizer.beginTick();
        HighRenderDistanceManager.tick();
        AsyncChunkUploadGate.beginFrame();

        // Network
        SafePacketListener.onClientTick();

        // Particles / FPS / memory / server guard
        ParticleOptimizer.tick();
        SmartParticleCuller.tick();
        ParticleReducer.tick();
        DynamicFpsController.tick();
        MemoryOptimizer.tick();
        // Consumes the packed positions LightingMixin enqueued during this tick's rerender calls.
        LightingBatcher.drainAndProcess();
        ServerFpsGuard.tick();

        WorldJoinSmoother.onTick(mc);

        // Predictive chunk handling for the local player
        if (mc.field_1724 != null) {
            // Only this call depends on the player; every step above runs even when field_1724 is
            // null.
            PredictiveChunkManager.onPlayerTick(mc.field_1724);
        }
    }
}
