package com.dorvevel.engine.vulkan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/** The capability matrix filled on a real GL 3.2 core context (in its own JVM) for a Vulkan 1.3 instance. */
class VulkanCapabilitiesTest {

    @Test
    void initFillsVulkanAndGlFlags() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), VulkanCapabilitiesTest.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("label=1.3 dynRender=true mdi=true ssbo=true instancing=true"), out);
    }

    public static void main(String[] args) {
        GLFW.glfwInit();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(64, 64, "caps", 0L, 0L);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        VulkanCapabilities.init(VulkanCapabilities.VK_API_1_3);
        System.out.println("label=" + VulkanCapabilities.getVersionLabel() + " dynRender=" + VulkanCapabilities.dynamicRendering
                + " mdi=" + VulkanCapabilities.mdiAvailable + " ssbo=" + VulkanCapabilities.ssboAvailable
                + " instancing=" + VulkanCapabilities.instancedArrays);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }
}
