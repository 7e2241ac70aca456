package com.dorvevel.engine.mixin.vulkan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.dorvevel.engine.GlChild;
import standin.launch.Knot;

/**
 * AndroidSwapChainMixin on the AndroidSwapChain stand-in, loaded through the game class loader in its
 * own JVM (Mixin boots once per JVM): after the probe finds lavapipe's Vulkan 1.3, init configures the
 * controller, the getters return its 3 images and MAILBOX instead of the chain's 2 images and FIFO,
 * and each presentImage is timed into the controller.
 */
class AndroidSwapChainMixinTest {

    @Test
    void initPresentAndGettersFollowTheController() throws Exception {
        String out = GlChild.output(AndroidSwapChainMixinTest.class, Map.of());
        assertTrue(out.contains("Configured: tier=VULKAN_1_3 imageCount=3 presentMode=MAILBOX"), out);
        assertTrue(out.contains("images=3 presentMode=1 presented=5 framesAhead=3 timed=true"), out);
    }

    public static void main(String[] args) throws Exception {
        ClassLoader game = Knot.boot(Knot.readMod());
        Thread.currentThread().setContextClassLoader(game);
        Class.forName("com.dorvevel.engine.vulkan.VulkanProbe", true, game).getMethod("probe").invoke(null);
        Class<?> chainClass = Class.forName("net.vulkanmod.android.AndroidSwapChain", true, game);
        Object chain = chainClass.getConstructor().newInstance();
        chainClass.getMethod("init").invoke(chain);
        for (int i = 0; i < 5; i++) chainClass.getMethod("presentImage").invoke(chain);
        Class<?> controller = Class.forName("com.dorvevel.engine.vulkan.SwapChainController", true, game);
        var framesAhead = chainClass.getDeclaredField("cloudeengine$framesAhead");
        framesAhead.setAccessible(true);
        System.out.println("images=" + chainClass.getMethod("getImageCount").invoke(chain)
                + " presentMode=" + chainClass.getMethod("getPresentMode").invoke(chain)
                + " presented=" + chainClass.getField("presented").get(chain)
                + " framesAhead=" + framesAhead.get(null)
                + " timed=" + ((float) controller.getMethod("getAverageFrameMs").invoke(null) > 0f));
    }
}
