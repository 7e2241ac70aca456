package com.dorvevel.engine.mixin.render;

import com.dorvevel.engine.render.LightMapMemoizer;

import net.minecraft.class_1294;
import net.minecraft.class_2874;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Targets {@link class_765} — the game's lightmap texture manager.
 *
 * <p>{@link LightMapMemoizer} is given the lighting context (game time,
 * gamma, night vision / conduit status, sky light and ambient light) and
 * returns {@code false} when no new upload is needed; the update is then
 * cancelled.
 */
@Mixin(class_765.class)
public abstract class LightMapMemoizerMixin {

    /**
     * Cancelling skips this update, so the previously uploaded lightmap stays in use.
     */
    @Inject(method = "update", at = @At("HEAD"), cancellable = true, require = 0)
    private void cloudeengine$memoizeLightMap(float tickDelta, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null) return;

        class_638 world = mc.field_1687;
        // Any exception ends the check before cancel, so the normal update runs.
        try {
            // The game time moves on every tick, also while the time of day stands still, so the
            // lightmap is updated once a tick: its other inputs (weather, lightning, darkness,
            // effect strength, block-light flicker) change from tick to tick.
            long  gameTime  = world.method_8510();
            // The option value is unboxed to double and then narrowed to float.
            float gamma     = (float) (double) mc.field_1690.method_42473().method_41753();
            boolean hasNV   = mc.field_1724.method_6059(class_1294.field_5925)
                           || mc.field_1724.method_6059(class_1294.field_5927);
            boolean hasConduit = mc.field_1724.method_6059(class_1294.field_5927);

            class_2874 dim = world.method_8597();
            boolean hasSkyLight = dim.comp_642();
            // Rounds ambient light to the nearest step of 15. For example, 0.1 * 15 = 1.5, plus
            // 0.5 gives 2.
            int ambientBits = (int)(dim.comp_656() * 15f + 0.5f); // ambient light * 15

            boolean needed = LightMapMemoizer.isUploadNeeded(
                gameTime, gamma, hasNV, hasConduit, hasSkyLight, ambientBits);

            if (!needed) {
                // Nothing changed — skip the update
                ci.cancel();
            }

        } catch (Exception ignored) {}
    }
}
