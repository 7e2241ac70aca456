/*
 * Once the pause menu's init has returned, adds one button near its bottom-left corner whose label
 * shows whether the Vulkan path is active; clicking it opens DorvevelEngineOptimizationScreen,
 * handed this screen.
 */
package com.dorvevel.engine.mixin.hud;

import com.dorvevel.engine.hud.DorvevelEngineOptimizationScreen;
import com.dorvevel.engine.DorvevelEngineCore;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a DorvevelEngine button to the in-game pause menu (ESC → Game Menu).
 */
@Mixin(net.minecraft.class_433.class)
public abstract class GameMenuMixin extends net.minecraft.class_437 {

    /**
     * Mixin classes are never instantiated; this constructor exists only to satisfy the superclass
     * constructor.
     */
    protected GameMenuMixin() {
        super(net.minecraft.class_2561.method_43473());
    }

    @Inject(method = "init", at = @At("RETURN"), require = 0)
    private void cloudeengine$addPauseButton(CallbackInfo ci) {
        int btnW = 110;
        int btnH = 16;
        int btnX = 4;
        // With a screen height of 240, btnY = 240 - 16 - 4 = 220, mirroring the 4-pixel left
        // margin.
        int btnY = this.field_22790 - btnH - 4; // bottom-left corner

        // Read once per init, so the tag changes only when the menu is rebuilt; §a, §7 and §r are
        // colour codes.
        String label = DorvevelEngineCore.isVulkanActive()
                ? "✦ DorvevelEngine §a[VK]§r"
                : "✦ DorvevelEngine §7[GL]§r";

        this.method_37063(net.minecraft.class_4185.method_46430(
                net.minecraft.class_2561.method_43470(label),
                btn -> {
                    net.minecraft.class_310 mc = this.field_22787 != null
                            ? this.field_22787
                            : net.minecraft.class_310.method_1551();
                    if (mc != null) {
                        mc.method_1507(new DorvevelEngineOptimizationScreen(this));
                    }
                }
        ).method_46434(btnX, btnY, btnW, btnH).method_46431());
    }
}
