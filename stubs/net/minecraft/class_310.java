// Stand-in for Minecraft's MinecraftClient (intermediary class_310): not the game. It holds the
// client's parts and runs what the stand-in host drives (ticks, frames, screens).
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public class_327 field_1772 = new class_327();
    public class_757 field_1773 = new class_757();
    public class_761 field_1769 = new class_761();
    public final class_702 field_1713 = new class_702();
    public class_437 field_1755;
    public class_1041 window;
    public class_634 networkHandler;
    public final class_329 inGameHud = new class_329();
    public boolean running = true;
    public boolean integratedServer;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310() { instance = this; }

    public static class_310 method_1551() { return instance; }

    /** setScreen: removes the old screen, initialises the new one at the window's size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null && window != null) {
            screen.method_25423(this, window.method_4480(), window.method_4507());
        }
    }

    /** scheduleStop */
    public void method_1592() { running = false; }

    public class_1041 method_22683() { return window; }

    public boolean method_1542() { return integratedServer; }

    public class_634 method_1562() { return networkHandler; }

    public boolean isOnThread() { return Thread.currentThread() == thread; }

    public void execute(Runnable task) {
        if (isOnThread()) task.run();
        else tasks.add(task);
    }

    /** One client tick: runs queued tasks. */
    public void tick() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }
}
