// Stand-in for Minecraft's Window (intermediary class_1041): a GLFW window with an OpenGL 3.2 core
// context, as the game makes; it follows size changes and swaps buffers. With the system property
// standin.noApi=true it is a GLFW_NO_API window (no GL context, so the host makes no GL calls), on
// which a Vulkan surface can be made.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public class class_1041 {
    public static final boolean NO_API = Boolean.getBoolean("standin.noApi");
    private final long handle;
    private int width, height, fbWidth, fbHeight;

    public class_1041(class_3678 eventHandler, class_323 monitors, class_543 settings, String videoMode, String title) {
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        if (NO_API) GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(settings.width(), settings.height(), title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not create the window");
        if (!NO_API) {
            GLFW.glfwMakeContextCurrent(handle);
            GL.createCapabilities();
        }
        width = fbWidth = settings.width();
        height = fbHeight = settings.height();
        GLFW.glfwSetWindowSizeCallback(handle, (window, w, h) -> onWindowSizeChanged(window, w, h));
        GLFW.glfwSetFramebufferSizeCallback(handle, (window, w, h) -> onFramebufferSizeChanged(window, w, h));
    }

    public int method_4480() { return width; }
    public int method_4507() { return height; }
    public int method_4489() { return fbWidth; }
    public int method_4506() { return fbHeight; }
    public long method_4490() { return handle; }
    public double method_4495() { return 1.0; }

    private void onWindowSizeChanged(long window, int w, int h) {
        width = w;
        height = h;
    }

    private void onFramebufferSizeChanged(long window, int w, int h) {
        fbWidth = w;
        fbHeight = h;
    }

    public void swapBuffers() {
        if (!NO_API) GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }
}
