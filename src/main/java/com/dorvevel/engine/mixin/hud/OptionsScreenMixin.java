package com.dorvevel.engine.mixin.hud;

import com.dorvevel.engine.hud.DorvevelEngineOptimizationScreen;

import java.util.ArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla "Video Settings…" button in the Options screen with one
 * that opens the DorvevelEngine Optimization screen. The original button is removed
 * and a new one with the same label is added at the exact same position.
 */
@Mixin(net.minecraft.class_429.class)
public abstract class OptionsScreenMixin extends net.minecraft.class_437 {

    /**
     * This only satisfies the compiler for extending the screen class; the mixin's constructor is
     * not applied to the target.
     */
    protected OptionsScreenMixin(net.minecraft.class_2561 title) {
        super(title);
    }

    /**
     * VulkanEngineToggleMixin injects at the same init RETURN, but the two patches touch different
     * buttons.
     */
    @Inject(method = "init", at = @At("RETURN"), require = 0)
    private void cloudeengine$replaceVideoButton(CallbackInfo ci) {
        // options.video is the translation key of the "Video Settings…" button
        String targetText = net.minecraft.class_2561.method_43471("options.video").getString();

        // Collect children first — findFirst() is safe; remove during iteration is not
        new ArrayList<>(this.method_25396())
            .stream()
            .filter(e -> e instanceof net.minecraft.class_4185)
            .map(e -> (net.minecraft.class_4185) e)
            .filter(btn -> {
                // Matches the translated label, or the English text as a fallback. Only the first
                // match is replaced.
                String msg = btn.method_25369().getString();
                return msg.equals(targetText) || msg.contains("Video Settings");
            })
            .findFirst()
            .ifPresent(original -> {
                // Bounds are read before removal so the replacement lands in exactly the same
                // spot.
                int x = original.method_46426();
                int y = original.method_46427();
                int w = original.method_25368();
                int h = original.method_25364();

                this.method_37066(original);
                // The new label uses the same translation key, so it follows the game language.
                this.method_37063(
                    net.minecraft.class_4185.method_46430(
                        net.minecraft.class_2561.method_43471("options.video"),
                        btn -> {
                            net.minecraft.class_310 mc = this.field_22787 != null
                                    ? this.field_22787
                                    : net.minecraft.class_310.method_1551();
                            if (mc != null) {
                                // The cast goes through Object because the mixin class is not
                                // statically the target type; at runtime this is the target.
                                mc.method_1507(new DorvevelEngineOptimizationScreen(
                                        (net.minecraft.class_429) (Object) this));
                            }
                        }
                    ).method_46434(x, y, w, h).method_46431()
                );
            });
    }
}
