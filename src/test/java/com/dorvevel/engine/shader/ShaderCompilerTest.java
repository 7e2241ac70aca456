/*
 * Covers ShaderCompiler without shaderc in two ways. In this JVM, compile returns a 128-byte
 * SPIR-V module, counts one safety fallback and answers a repeat of the same source from its
 * cache. In a child JVM run through GlChild, main builds a pipeline layout, a compute pipeline and
 * a graphics pipeline from those modules on the Vulkan device, then prints both results. The child
 * prints two VkResult codes, and 0 is VK_SUCCESS for each.
 */
package com.dorvevel.engine.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.lwjgl.vulkan.VK10.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.*;

import com.dorvevel.engine.GlChild;
import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.vulkan.VulkanInitializer;

/**
 * On x86_64 shaderc is not loaded, so compile hands back the safety SPIR-V module (magic
 * 0x07230203, version 1.0) and caches it: the same source again is a cache hit. The safety modules
 * make a compute and a graphics pipeline on the lavapipe device (in its own JVM).
 */
class ShaderCompilerTest {

    @Test
    void withoutShadercCompileReturnsTheCachedSafetyShader() {
        ShaderCompiler.init();
        // The counters are static and may already be non-zero from earlier compiles in this JVM,
        // so the test compares against what they read now.
        int fallbacks = ShaderCompiler.getSafetyFallbacks(), hits = ShaderCompiler.getCacheHits();
        String src = "#version 450\nlayout(location = 0) out vec4 c;\nvoid main() { c = vec4(1.0); }\n";
        byte[] spirv = ShaderCompiler.compile(src, ShaderCompiler.STAGE_FRAGMENT, "test.frag");
        assertFalse(ShaderCompiler.isCompilerAvailable());
        // 128 bytes is 32 little-endian 32-bit words; the first word holds the SPIR-V magic number
        // and the second the version, with the major version in bits 16 to 23.
        assertEquals(128, spirv.length);
        ByteBuffer words = ByteBuffer.wrap(spirv).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x07230203, words.getInt(0));
        assertEquals(0x00010000, words.getInt(4));
        // Only the file name differs, so the cache key leaves it out: the same array instance
        // comes back, and the counters show exactly one fallback and one hit.
        assertSame(spirv, ShaderCompiler.compile(src, ShaderCompiler.STAGE_FRAGMENT, "again.frag"));
        assertEquals(fallbacks + 1, ShaderCompiler.getSafetyFallbacks());
        assertEquals(hits + 1, ShaderCompiler.getCacheHits());
    }

    @Test
    void safetyShadersMakePipelinesOnLavapipe() throws Exception {
        assertEquals("compute=0 graphics=0", GlChild.run(ShaderCompilerTest.class, Map.of()));
    }

    public static void main(String[] args) {
        DorvevelEngineConfig.get().engineMode = DorvevelEngineConfig.EngineMode.VULKAN;
        VulkanInitializer.init();
        VulkanInitializer.waitForInit(10_000);
        VkDevice d = VulkanInitializer.getLwjglDevice();
        try (MemoryStack s = MemoryStack.stackPush()) {
            LongBuffer p = s.mallocLong(1);
            // A layout with no descriptor sets or push constants, shared by both pipelines.
            vkCreatePipelineLayout(d, VkPipelineLayoutCreateInfo.calloc(s).sType$Default(), null, p);
            long layout = p.get(0);
            VkComputePipelineCreateInfo.Buffer cp = VkComputePipelineCreateInfo.calloc(1, s).sType$Default().layout(layout);
            stage(s, d, cp.stage(), ShaderCompiler.STAGE_COMPUTE);
            int compute = vkCreateComputePipelines(d, VK_NULL_HANDLE, cp, null, p);

            // One subpass with no attachments. Its handle lands in p, and the graphics pipeline
            // reads it before p is reused for the pipeline handle itself.
            vkCreateRenderPass(d, VkRenderPassCreateInfo.calloc(s).sType$Default()
                    .pSubpasses(VkSubpassDescription.calloc(1, s).pipelineBindPoint(VK_PIPELINE_BIND_POINT_GRAPHICS)), null, p);
            VkPipelineShaderStageCreateInfo.Buffer st = VkPipelineShaderStageCreateInfo.calloc(2, s);
            stage(s, d, st.get(0), ShaderCompiler.STAGE_VERTEX);
            stage(s, d, st.get(1), ShaderCompiler.STAGE_FRAGMENT);
            // A minimal graphics pipeline: no vertex inputs, triangle lists, one 64x64 viewport
            // and scissor, line width 1 and single sampling.
            VkGraphicsPipelineCreateInfo.Buffer gp = VkGraphicsPipelineCreateInfo.calloc(1, s).sType$Default()
                    .pStages(st).layout(layout).renderPass(p.get(0))
                    .pVertexInputState(VkPipelineVertexInputStateCreateInfo.calloc(s).sType$Default())
                    .pInputAssemblyState(VkPipelineInputAssemblyStateCreateInfo.calloc(s).sType$Default()
                            .topology(VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST))
                    .pViewportState(VkPipelineViewportStateCreateInfo.calloc(s).sType$Default()
                            .pViewports(VkViewport.calloc(1, s).width(64).height(64).maxDepth(1))
                            .pScissors(VkRect2D.calloc(1, s).extent(e -> e.width(64).height(64))))
                    .pRasterizationState(VkPipelineRasterizationStateCreateInfo.calloc(s).sType$Default().lineWidth(1))
                    .pMultisampleState(VkPipelineMultisampleStateCreateInfo.calloc(s).sType$Default()
                            .rasterizationSamples(VK_SAMPLE_COUNT_1_BIT));
            int graphics = vkCreateGraphicsPipelines(d, VK_NULL_HANDLE, gp, null, p);
            System.out.println("compute=" + compute + " graphics=" + graphics);
        }
    }

    /** Fills the stage with a module made from what compile returns for a source shaderc never sees. */
    private static void stage(MemoryStack s, VkDevice d, VkPipelineShaderStageCreateInfo info, int stage) {
        LongBuffer p = s.mallocLong(1);
        // With shaderc not loaded, any source gives the safety module. The stage argument is the
        // same STAGE_ value that is passed on unchanged as the Vulkan stage flag below.
        ByteBuffer code = s.bytes(ShaderCompiler.compile("void main() {}", stage, "safety"));
        vkCreateShaderModule(d, VkShaderModuleCreateInfo.calloc(s).sType$Default().pCode(code), null, p);
        info.sType$Default().stage(stage).module(p.get(0)).pName(s.UTF8("main"));
    }
}
