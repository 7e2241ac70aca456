/*
 * Checks that a screen initialised at 854x480 ends up at the 1280x720 size held by
 * SwapChainController. The test runs main in a child JVM and compares its printed output. main
 * boots Knot's class loader and reaches every class by name through it, so the engine code and the
 * screen share that loader. It resizes the controller first, then initialises the screen and
 * prints its two size fields as WxH.
 */
package com.dorvevel.engine.mixin.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorvevel.engine.GlChild;
import java.util.Map;
import org.junit.jupiter.api.Test;
import standin.launch.Knot;

/** A screen opened at a size other than the swap chain's takes the swap chain's size (in its own JVM, through Mixin). */
class ScreenScaleTest {

    @Test
    void screenInitKeepsTheSwapchainSize() throws Exception {
        // Any result other than 1280x720 means the 854x480 passed at init was kept.
        assertEquals("1280x720", GlChild.run(ScreenScaleTest.class, Map.of()));
    }

    public static void main(String[] args) throws Exception {
        ClassLoader l = Knot.boot(Knot.readMod());
        Thread.currentThread().setContextClassLoader(l);
        // The controller gets its size before the screen's init, which is where the screen is
        // expected to take it.
        Class.forName("com.dorvevel.engine.vulkan.SwapChainController", true, l)
                .getMethod("onWindowResize", int.class, int.class).invoke(null, 1280, 720);
        Class<?> mcClass = Class.forName("net.minecraft.class_310", true, l);
        Object screen = Class.forName("net.minecraft.class_433", true, l).getConstructor().newInstance();
        screen.getClass().getMethod("method_25423", mcClass, int.class, int.class)
                .invoke(screen, mcClass.getConstructor().newInstance(), 854, 480);
        System.out.println(screen.getClass().getField("field_22789").get(screen) + "x" + screen.getClass().getField("field_22790").get(screen));
    }
}
