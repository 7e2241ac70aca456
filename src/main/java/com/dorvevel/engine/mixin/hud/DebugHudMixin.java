package com.dorvevel.engine.mixin.hud;

import com.dorvevel.engine.vulkan.UpdateChecker;
import com.dorvevel.engine.vulkan.VulkanFeatureManager;
import com.dorvevel.engine.vulkan.VulkanInitializer;
import com.dorvevel.engine.DorvevelEngineCore;
import com.dorvevel.engine.vulkan.VulkanTier;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Patches the F3 debug overlay to reflect DorvevelEngine's active Vulkan
 * pipeline.
 *
 * This mixin patches the RETURN of getRightText() / getLeftText() — the
 * fully-built line lists — and rewrites individual lines in place.
 */
@Mixin(net.minecraft.class_340.class)
public abstract class DebugHudMixin {

    /**
     * Runs on the finished right-hand list and returns a new one. With require = 0 the game still
     * loads without this patch if the target method isn't found.
     */
    @Inject(method = "getRightText", at = @At("RETURN"), cancellable = true,
            require = 0)
    private void cloudeengine$patchRightText(
            CallbackInfoReturnable<List<String>> cir) {
        if (!DorvevelEngineCore.isVulkanActive()) {
            return; // Pure GL session — leave vanilla output intact
        }

        List<String> original = cir.getReturnValue();
        String  gpuName   = VulkanInitializer.getGpuName();
        String  gpuVendor = VulkanInitializer.getGpuVendor();
        String  apiStr    = apiVerStr(VulkanInitializer.getVulkanApiVersion());
        VulkanTier tier   = VulkanFeatureManager.get().getTier();

        // Leaves room for the blank separator and tier line appended below. The list grows if the
        // update line is also added.
        List<String> out = new ArrayList<>(original.size() + 2);
        boolean tierLineAdded = false;

        for (String line : original) {
            // Null entries are kept so vanilla's blank-line spacing survives.
            if (line == null) { out.add(null); continue; }

            // "Display: NNxNN (Vendor)" — replace the parenthesised part with the Vulkan signature
            if (line.startsWith("Display:") && line.contains("(")) {
                // Only the text before the first '(' is kept. For example, "Display: 1920x1080
                // (X)" becomes "Display: 1920x1080 (DorvevelEngine Vulkan 1.3)".
                int p = line.indexOf('(');
                out.add(line.substring(0, p).trim()
                        + " (DorvevelEngine Vulkan " + apiStr + ")");
                continue;
            }

            // Any line that carries a GL / wrapper identifier: replace with
            // the canonical DorvevelEngine tier line
            if (containsAny(line, "gl4es", "opengl", "wrapper", "angle", "mesa")) {
                // This is checked after the Display rule, so a Display line that mentions mesa is
                // never turned into a tier line. Every matching line becomes a tier line, so
                // several may appear.
                out.add("Tier: " + tier.displayName + "  |  Vulkan " + apiStr);
                tierLineAdded = true;
                continue;
            }

            // Line that is exactly the GPU name — annotate with vendor and Vulkan
            if (!gpuName.equals("unknown") && line.trim().equalsIgnoreCase(gpuName)) {
                // This is skipped when the name is the "unknown" placeholder. Matching ignores
                // case and surrounding spaces.
                out.add(gpuName + " [" + gpuVendor + "/Vulkan]");
                continue;
            }

            out.add(line);
        }

        // If no wrapper line was replaced, append the tier line at the end
        if (!tierLineAdded) {
            out.add(null); // blank separator
            out.add("Tier: " + tier.displayName + "  |  Vulkan " + apiStr);
        }

        // Update notification
        if (UpdateChecker.isUpdateAvailable()) {
            out.add("§e[DorvevelEngine] Update: "
                    + UpdateChecker.getLatestVersion() + " available§r");
        }

        cir.setReturnValue(out);
    }

    @Inject(method = "getLeftText", at = @At("RETURN"), cancellable = true,
            require = 0)
    private void cloudeengine$patchLeftText(
            CallbackInfoReturnable<List<String>> cir) {
        if (!DorvevelEngineCore.isVulkanActive()) return;

        List<String> original = cir.getReturnValue();
        String gpuName = VulkanInitializer.getGpuName();
        String apiStr  = apiVerStr(VulkanInitializer.getVulkanApiVersion());
        VulkanTier tier = VulkanFeatureManager.get().getTier();

        // Same size as the input, since lines here are only replaced, never added.
        List<String> out = new ArrayList<>(original.size());
        for (String line : original) {
            if (line == null) { out.add(null); continue; }

            // The active renderer line — rewrite cleanly
            if (line.contains("Active renderer") || line.contains("IndigoRenderer")) {
                // The GPU name is inserted even when it is the "unknown" placeholder.
                out.add("[DorvevelEngine] Tier: " + tier.displayName
                        + "  |  " + gpuName + "  |  Vulkan " + apiStr);
                continue;
            }
            out.add(line);
        }
        cir.setReturnValue(out);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String apiVerStr(int v) {
        // A zero version is shown as 1.1 rather than "0.0".
        if (v == 0) return "1.1";
        // Uses the Vulkan packing: major in bits 22–28, minor in bits 12–21, and the patch is
        // dropped. For example, 0x00403000 gives "1.3".
        return ((v >>> 22) & 0x7f) + "." + ((v >>> 12) & 0x3ff);
    }

    private static boolean containsAny(String line, String... tokens) {
        // Only the line is lowercased, so every token must be passed in lowercase.
        String lower = line.toLowerCase();
        for (String t : tokens) if (lower.contains(t)) return true;
        return false;
    }
}
