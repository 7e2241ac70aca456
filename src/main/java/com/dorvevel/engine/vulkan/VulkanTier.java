/*
 * Groups Vulkan API versions into three ordered tiers, each holding a minimum version and display
 * labels. fromApiVersion picks the highest tier whose threshold the version reaches, so anything
 * below 1.2, including 0, gives LEGACY.
 */
package com.dorvevel.engine.vulkan;

public enum VulkanTier {
    LEGACY(VulkanInitializer.VK_API_VER_1_1, "Legacy", "Vulkan 1.1 — Standard Pipeline"),
    PRO   (VulkanInitializer.VK_API_VER_1_2, "Pro",    "Vulkan 1.2/1.3 — Bindless + Dynamic"),
    ULTRA (VulkanInitializer.VK_API_VER_1_4, "Ultra",  "Vulkan 1.4 — Full Feature Set");

    public final int   minApiVersion;
    public final String displayName;
    public final String description;

    VulkanTier(int minApi, String name, String desc) {
        this.minApiVersion = minApi;
        this.displayName   = name;
        this.description   = desc;
    }

    public static VulkanTier fromApiVersion(int api) {
        if (api >= VulkanInitializer.VK_API_VER_1_4) return ULTRA;
        if (api >= VulkanInitializer.VK_API_VER_1_2) return PRO;
        return LEGACY;
    }

    /**
     * Compares minimum versions: ULTRA supports PRO, but LEGACY does not.
     */
    public boolean supports(VulkanTier required) {
        return minApiVersion >= required.minApiVersion;
    }
}
