package com.dorvevel.engine.mixin.hud;

import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.hud.VulkanEngineRestartScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects a DorvevelEngine engine-mode toggle button into the Options screen
 * so the user can switch between the Vulkan Engine and OpenGL mode.
 *
 * Clicking the button flips {@code DorvevelEngineConfig.engineMode}, saves the
 * config and opens {@link VulkanEngineRestartScreen}.
 */
@Mixin(net.minecraft.class_429.class)
public abstract class VulkanEngineToggleMixin extends net.minecraft.class_437 {

	protected VulkanEngineToggleMixin(net.minecraft.class_2561 title) {
		super(title);
	}

	@Inject(method = "init", at = @At("RETURN"), require = 0)
	private void cloudeengine$addVulkanEngineButton(CallbackInfo ci) {
		DorvevelEngineConfig cfg = DorvevelEngineConfig.get();
		// The same cfg instance is captured by the click handler below.
		boolean vulkanConfigured = cfg.engineMode == DorvevelEngineConfig.EngineMode.VULKAN;

		// Label state reflects the *configured* mode
		String label = vulkanConfigured
		               ? "DorvevelEngine: §aVULKAN ENGINE§r"
		               : "DorvevelEngine: §7OpenGL mode§r";

		int btnX = 8;
		// Reserves 28 px: the 20 px button plus an 8 px margin. For example, a height of 240 gives
		// y = 212.
		int btnY = this.field_22790 - 28; // near the bottom edge
		int btnW = 160;
		int btnH = 20;

		// The label is fixed when the button is built and only changes when init runs again.
		this.method_37063(net.minecraft.class_4185.method_46430(
				net.minecraft.class_2561.method_43470(label),
				btn -> {
					net.minecraft.class_310 mc = this.field_22787 != null
					            ? this.field_22787
					            : net.minecraft.class_310.method_1551();
					if (mc == null) return;

					// Toggle configured mode
					boolean nowVulkan = cfg.engineMode != DorvevelEngineConfig.EngineMode.VULKAN;
					// Reads the live config rather than vulkanConfigured, so repeated clicks keep
					// flipping. engineMode and useVulkanEngine are always set together.
					cfg.engineMode    = nowVulkan
					              ? DorvevelEngineConfig.EngineMode.VULKAN
					              : DorvevelEngineConfig.EngineMode.OPENGL;
					cfg.useVulkanEngine = nowVulkan;
					// Saved before the restart screen opens, so the choice persists even if the
					// game is closed from there.
					DorvevelEngineConfig.save();

					// Open restart-required confirmation screen
					mc.method_1507(new VulkanEngineRestartScreen(
							(net.minecraft.class_429) (Object) this));
				}
		).method_46434(btnX, btnY, btnW, btnH).method_46431());
	}
}
