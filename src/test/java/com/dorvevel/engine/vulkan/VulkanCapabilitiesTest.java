/*
 * Runs main in a child JVM through GlChild, where a current GL context exists before
 * VulkanCapabilities.init runs, then checks the printed version label and feature flags.
 */
package com.dorvevel.engine.vulkan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dorvevel.engine.GlChild;

/** The capability matrix filled on a real GL 3.2 core context (in its own JVM) for a Vulkan 1.3 instance. */
class VulkanCapabilitiesTest {

    @Test
    void initFillsVulkanAndGlFlags() throws Exception {
        String out = GlChild.output(VulkanCapabilitiesTest.class, Map.of());
        assertTrue(out.contains("label=1.3 dynRender=true mdi=true ssbo=true instancing=true"), out);
    }

    public static void main(String[] args) {
        GlChild.context();
        // The label follows the API version passed here. The parent searches the printed line as
        // one string, so the order of the fields matters.
        VulkanCapabilities.init(VulkanCapabilities.VK_API_1_3);
        System.out.println("label=" + VulkanCapabilities.getVersionLabel() + " dynRender=" + VulkanCapabilities.dynamicRendering
                + " mdi=" + VulkanCapabilities.mdiAvailable + " ssbo=" + VulkanCapabilities.ssboAvailable
                + " instancing=" + VulkanCapabilities.instancedArrays);
    }
}
