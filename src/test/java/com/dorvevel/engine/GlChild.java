package com.dorvevel.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * Runs a test class's main in its own JVM, so that a GL context never reaches the test JVM, and
 * makes the hidden GLFW window with a GL 3.2 core context (as the game's window has) there.
 */
public final class GlChild {

    /** Runs main of the class with the environment and arguments; returns the last line it printed. */
    public static String run(Class<?> main, Map<String, String> env, String... args) throws Exception {
        String out = output(main, env, args);
        return out.substring(out.lastIndexOf('\n') + 1);
    }

    /** Runs main of the class with the environment and arguments; returns all it printed. */
    public static String output(Class<?> main, Map<String, String> env, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return out;
    }

    /** In the child: makes the window and its context current on this thread. */
    public static void context() {
        GLFW.glfwInit();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        GLFW.glfwMakeContextCurrent(GLFW.glfwCreateWindow(64, 64, "gl", 0L, 0L));
        GL.createCapabilities();
    }
}
