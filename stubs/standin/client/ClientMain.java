// Part of the stand-in host: the stand-in Minecraft client (not the game). It calls the mod's
// entrypoints in the loader's order, opens the window, loads resources, shows the title screen,
// fires the lifecycle events, and then runs ticks and frames driven by typed commands on standard
// input (see the README for the commands).
package standin.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.*;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL11C;

/**
 * Ticks and frames run only when a typed command asks for them, on this one thread, unlike the
 * game, which runs its loop on a clock until the window closes or the player quits.
 */
public final class ClientMain {
    private final class_310 mc;
    private final class_9779 counter = new class_9779();
    private final List<class_7764.class_5790> animations = new ArrayList<>();
    private final List<class_846.class_851> builtChunks;
    public final class_765 lightmap = new class_765();
    private StandInServer server;
    private EventLoopGroup netGroup;
    private Channel channel;
    private class_2535 connection;
    private class_332 lastFrame;
    private double mouseX, mouseY;

    private ClientMain(class_310 mc) {
        this.mc = mc;
        this.builtChunks = mc.field_1769.builtChunks;
        class_7764 sprites = new class_7764();
        // Four sprite animations stand for the texture atlas here, whereas in the game the number
        // of animated sprites comes from the loaded resources.
        for (int i = 0; i < 4; i++) animations.add(sprites.new class_5790());
    }

    public static void run(String modId, List<String> preLaunch, List<String> main, List<String> client, String[] args) throws Exception {
        FabricLoader.LOADED_MODS.add(modId);
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start");
        for (String c : preLaunch) ((PreLaunchEntrypoint) create(c)).onPreLaunch();
        // The loader calls main and client while the client object is built, before its window.
        class_310 mc = new class_310();
        for (String c : main) ((ModInitializer) create(c)).onInitialize();
        for (String c : client) ((ClientModInitializer) create(c)).onInitializeClient();
        mc.window = new class_1041(new class_3678() {}, new class_323(), new class_543(854, 480), null, "Minecraft (stand-in)");
        RenderSystem.initRenderer(0, false);
        ClientMain host = new ClientMain(mc);
        host.reloadResources();
        mc.method_1507(new class_442());
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        host.commands(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private static Object create(String name) throws Exception {
        return Class.forName(name, true, Thread.currentThread().getContextClassLoader()).getConstructor().newInstance();
    }

    /** Loads the game's and each loaded mod's en_us.json into the language table, then runs the reload listeners. */
    private void reloadResources() throws Exception {
        List<String> namespaces = new ArrayList<>(FabricLoader.LOADED_MODS);
        namespaces.add("minecraft");
        for (String ns : namespaces) {
            URL lang = getClass().getClassLoader().getResource("assets/" + ns + "/lang/en_us.json");
            if (lang == null) continue;
            try (var r = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                new Gson().fromJson(r, JsonObject.class).entrySet()
                        .forEach(e -> class_2561.LANGUAGE.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        for (SimpleSynchronousResourceReloadListener l : ResourceManagerHelper.get(class_3264.field_14188).listeners) {
            l.method_14491(new class_3300() {});
        }
    }

    private void commands(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (!command(line.split("\\s+")) || !mc.running) break;
        }
        quit();
    }

    private boolean command(String[] a) throws Exception {
        switch (a[0]) {
            case "key" -> key(Integer.parseInt(a[1]));
            case "click" -> { move(a); current().method_25402(mouseX, mouseY, a.length > 3 ? Integer.parseInt(a[3]) : 0); }
            case "drag" -> { move(a); current().method_25403(mouseX, mouseY, 0, d(a[3]), d(a[4])); }
            case "release" -> { move(a); current().method_25406(mouseX, mouseY, 0); }
            case "scroll" -> { move(a); current().method_25401(mouseX, mouseY, 0, d(a[3])); }
            case "type" -> {
                String text = String.join(" ", List.of(a).subList(1, a.length));
                for (char c : text.toCharArray()) current().method_25400(c, 0);
            }
            case "screen" -> mc.method_1507(switch (a[1]) {
                case "title" -> new class_442();
                case "options" -> new class_429(mc.field_1755, mc.field_1690);
                case "pause" -> new class_433();
                default -> null;
            });
            case "f3" -> mc.inGameHud.showDebug = !mc.inGameHud.showDebug;
            case "f3text" -> {
                // The game's DebugHud draws a null or empty line as a blank line.
                mc.inGameHud.debugHud.getLeftText().forEach(s -> System.out.println("F3 L: " + (s == null ? "" : s)));
                mc.inGameHud.debugHud.getRightText().forEach(s -> System.out.println("F3 R: " + (s == null ? "" : s)));
            }
            case "join" -> join(a.length > 1 && a[1].equals("optout"));
            case "server" -> server.push(String.join(" ", List.of(a).subList(1, a.length)));
            case "leave" -> leave();
            case "resize" -> resize(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            case "reload" -> reloadResources();
            case "png" -> { frame(); ImageIO.write(lastFrame.image, "png", new File(a[1])); System.out.println("saved " + a[1]); }
            case "ticks" -> { for (int i = 0; i < Integer.parseInt(a[1]); i++) tick(); }
            case "frames" -> { for (int i = 0; i < Integer.parseInt(a[1]); i++) frame(); }
            case "run" -> { for (int i = 0; i < Integer.parseInt(a[1]); i++) { tick(); frame(); } }
            case "sleep" -> Thread.sleep(Long.parseLong(a[1]));
            case "status" -> status();
            case "quit" -> { return false; }
            default -> System.out.println("unknown command " + a[0]);
        }
        return true;
    }

    private class_437 current() {
        if (mc.field_1755 == null) throw new IllegalStateException("no screen is open");
        return mc.field_1755;
    }

    private void move(String[] a) { mouseX = d(a[1]); mouseY = d(a[2]); }

    private static double d(String s) { return Double.parseDouble(s); }

    /** A key goes to the open screen; with none it is F3, Escape (pause) or a key binding. */
    private void key(int code) {
        if (mc.field_1755 != null) { mc.field_1755.method_25404(code, 0, 0); return; }
        if (code == GLFW.GLFW_KEY_F3) mc.inGameHud.showDebug = !mc.inGameHud.showDebug;
        else if (code == GLFW.GLFW_KEY_ESCAPE && mc.field_1687 != null) mc.method_1507(new class_433());
        for (class_304 k : KeyBindingHelper.KEYS) if (k.code == code) k.press();
    }

    private void join(boolean optOut) throws Exception {
        server = new StandInServer(optOut);
        mc.field_1687 = new class_638();
        mc.field_1713.setWorld(mc.field_1687);
        mc.field_1724 = new class_746(UUID.randomUUID());
        mc.networkHandler = new class_634(mc);
        connection = new class_2535(mc.networkHandler);
        netGroup = new NioEventLoopGroup(1);
        channel = new Bootstrap().group(netGroup).channel(NioSocketChannel.class).handler(connection)
                .connect("127.0.0.1", server.port()).sync().channel();
        mc.method_1507(null);
        // Waits until the world's packets have arrived and run on this thread.
        long end = System.currentTimeMillis() + 5000;
        // Joining blocks this thread, ticking the client every 5 ms until 25 chunks are lit or 5
        // seconds pass, unlike the game, which keeps drawing a loading screen while the world
        // arrives.
        while (mc.networkHandler.litChunks.size() < 25 && System.currentTimeMillis() < end) { mc.tick(); Thread.sleep(5); }
        mc.tick();
        // One built chunk per column, its section at the ground (y 64).
        for (long k : mc.networkHandler.loadedChunks) {
            class_846.class_851 c = new class_846.class_851();
            // Each column gets a single section at y 64, unlike the game, which keeps one built
            // chunk for every 16-block section up the world's height; the key's high 32 bits give
            // the chunk x and its low 32 bits the chunk z, each shifted left by 4 into blocks, so
            // a key with x 3 and z -1 gives origin 48, 64, -16.
            c.origin = new class_2338((int) (k >> 32) << 4, 64, (int) k << 4);
            builtChunks.add(c);
        }
        System.out.println("joined 127.0.0.1:" + server.port() + " entities=" + mc.field_1687.entities.size()
                + " blockEntities=" + mc.field_1687.blockEntities.size() + " chunks=" + mc.networkHandler.loadedChunks.size());
    }

    private void leave() {
        if (channel == null) return;
        channel.close().syncUninterruptibly();
        while (!connection.disconnected) Thread.onSpinWait();
        netGroup.shutdownGracefully().syncUninterruptibly();
        server.stop();
        channel = null;
        mc.field_1687 = null;
        mc.field_1713.setWorld(null);
        mc.field_1724 = null;
        mc.networkHandler = null;
        builtChunks.clear();
        mc.method_1507(new class_442());
        System.out.println("left the world");
    }

    private void resize(int w, int h) throws InterruptedException {
        long handle = mc.window.method_4490();
        GLFW.glfwSetWindowSize(handle, w, h);
        for (int i = 0; i < 100 && (mc.window.method_4480() != w || mc.window.method_4507() != h); i++) { GLFW.glfwPollEvents(); Thread.sleep(10); }
        if (mc.field_1755 != null) mc.field_1755.method_25423(mc, mc.window.method_4480(), mc.window.method_4507());
        System.out.println("window " + mc.window.method_4480() + "x" + mc.window.method_4507()
                + " framebuffer " + mc.window.method_4489() + "x" + mc.window.method_4506());
    }

    private void tick() {
        mc.tick();
        if (mc.field_1687 != null) {
            mc.field_1687.time++;
            mc.field_1687.tickBlockEntities();
            // A ring of 8 particles 10 blocks around the player's eyes, then the particle tick.
            for (int i = 0; i < 8; i++) {
                mc.field_1713.addParticle(null, mc.field_1724.method_23317() + 10 * Math.sin(i * Math.PI / 4),
                        mc.field_1724.method_23320(), mc.field_1724.method_23321() + 10 * Math.cos(i * Math.PI / 4), 0, 0, 0);
            }
            mc.field_1713.tick();
        }
        for (class_7764.class_5790 an : animations) an.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    private void frame() {
        RenderSystem.replayQueue();
        if (!class_1041.NO_API) {
            GL11C.glViewport(0, 0, mc.window.method_4489(), mc.window.method_4506());
            GL11C.glClearColor(0.1f, 0.1f, 0.15f, 1f);
            GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        }
        // The partial tick is fixed at 0.5 for every frame in this stub, whereas the game's render
        // tick counter derives it from the time elapsed since the last tick.
        counter.tickDelta = 0.5f;
        if (mc.field_1687 != null) {
            class_4184 cam = mc.field_1773.method_19418();
            cam.x = mc.field_1724.method_23317();
            cam.y = mc.field_1724.method_23320();
            cam.z = mc.field_1724.method_23321();
            cam.yaw = mc.field_1724.yaw;
            mc.field_1772.worldLabels.clear();
            mc.field_1773.renderWorld(counter);
            lightmap.update(counter.tickDelta);
            // Every built chunk is rebuilt on every frame here, unlike the game, which rebuilds
            // only chunks marked as needing it.
            for (class_846.class_851 c : builtChunks) c.rebuild();
            // One mesh of a fixed 4096 vertices and 6144 indices is drawn per visible chunk,
            // whereas the game's chunk meshes vary with the blocks in each section.
            for (int i = 0; i < mc.field_1769.visibleChunks.size(); i++) class_286.draw(new class_9801(4096, 6144));
        }
        class_332 ctx = new class_332(mc.window.method_4480(), mc.window.method_4507());
        mc.inGameHud.render(ctx, counter);
        if (mc.field_1755 != null) mc.field_1755.method_25394(ctx, (int) mouseX, (int) mouseY, counter.tickDelta);
        lastFrame = ctx;
        mc.window.swapBuffers();
    }

    private void status() throws Exception {
        System.out.println("status screen=" + (mc.field_1755 == null ? "none" : mc.field_1755.getClass().getSimpleName())
                + " entitiesDrawn=" + mc.field_1773.entityDispatcher.renderer.rendered
                + " blockEntitiesDrawn=" + mc.field_1773.blockEntityDispatcher.rendered
                + " lightmapUploads=" + lightmap.uploads
                + " labels=" + mc.field_1772.worldLabels
                + " ringFrame=" + com.dorvevel.engine.render.DirectBufferAllocator.getFrameIndex()
                + " chunkRebuilds=" + builtChunks.stream().mapToInt(c -> c.rebuilds).sum()
                + " chunksDrawn=" + mc.field_1769.visibleChunks.size()
                + " viewDistance=" + mc.field_1690.method_42503().method_41753()
                + " maxFps=" + mc.field_1690.method_42524().method_41753()
                + " animFrames=" + animations.stream().map(an -> an.frame).toList()
                + " particles=" + mc.field_1713.particles.size()
                + " particlesMode=" + mc.field_1690.method_42475().method_41753()
                + " partialTick=" + counter.method_60637(true)
                + " lightPending=" + com.dorvevel.engine.memory.LightingBatcher.getPendingCount()
                + " server=" + com.dorvevel.engine.perf.ServerFpsGuard.isServer()
                + " strain=" + com.dorvevel.engine.perf.ServerFpsGuard.getIntensityLevel()
                + " predicted=" + peek(com.dorvevel.engine.world.PredictiveChunkManager.class, "getPredictedChunkX")
                + "," + peek(com.dorvevel.engine.world.PredictiveChunkManager.class, "getPredictedChunkZ")
                + " gate=" + gate()
                + " tcpNoDelay=" + (channel == null ? "-" : channel.config().getOption(io.netty.channel.ChannelOption.TCP_NODELAY))
                + " writeHighWater=" + (channel == null ? "-" : channel.config().getWriteBufferHighWaterMark())
                + " batchedEntities=" + com.dorvevel.engine.render.EntityBatchCoordinator.getTotalEntities()
                + "/" + com.dorvevel.engine.render.InstanceBatchRenderer.getFrameEntityCount()
                + "/" + com.dorvevel.engine.render.VulkanEntityRenderer.getFrameEntityCount()
                + (class_1041.NO_API ? "" : " glBlend=" + GL11C.glIsEnabled(GL11C.GL_BLEND) + " glDepthTest=" + GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST))
                + " engine=" + com.dorvevel.engine.DorvevelEngineCore.getEngineStatusLabel());
    }

    /** A package-private static getter of the mod, read for the status line. */
    private static Object peek(Class<?> owner, String getter) throws Exception {
        java.lang.reflect.Method m = owner.getDeclaredMethod(getter);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** The chunk upload gate: columns it tracks / columns with both block and light data. */
    private static String gate() throws Exception {
        java.lang.reflect.Field f = com.dorvevel.engine.world.ChunkUploadGate.class.getDeclaredField("COLUMNS");
        f.setAccessible(true);
        java.util.Map<?, ?> columns = (java.util.Map<?, ?>) f.get(null);
        return columns.size() + "/" + columns.values().stream().filter(v -> v.equals(3)).count();
    }

    private void quit() {
        leave();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        RenderSystem.shutdownRenderer();
        GLFW.glfwTerminate();
        System.out.println("stopped");
        System.exit(0);
    }
}
