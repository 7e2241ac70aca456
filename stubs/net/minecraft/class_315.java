// Stand-in for Minecraft's GameOptions (intermediary class_315): the options the mod reads and
// writes, each a class_7172 holding its value; method_1640 writes them to options.txt.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_315 {
    /**
     * The game declares these option enums as separate top-level types, not nested in GameOptions.
     */
    public enum GraphicsMode { FAST, FANCY, FABULOUS }
    public enum ParticlesMode { ALL, DECREASED, MINIMAL }
    public enum CloudRenderMode { OFF, FAST, FANCY }
    public enum ChatVisibility { FULL, SYSTEM, HIDDEN }
    public enum AttackIndicator { OFF, CROSSHAIR, HOTBAR }

    private final Map<String, class_7172<?>> all = new LinkedHashMap<>();
    private final Map<class_3419, class_7172<Double>> sound = new EnumMap<>(class_3419.class);

    private <T> class_7172<T> add(String key, T value) {
        class_7172<T> o = new class_7172<>(value);
        all.put(key, o);
        return o;
    }

    private final class_7172<Integer> viewDistance = add("renderDistance", 12);
    private final class_7172<Integer> simulationDistance = add("simulationDistance", 12);
    private final class_7172<Integer> maxFps = add("maxFps", 120);
    private final class_7172<Integer> fov = add("fov", 70);
    private final class_7172<Integer> mipmapLevels = add("mipmapLevels", 4);
    private final class_7172<Integer> guiScale = add("guiScale", 0);
    private final class_7172<Double> entityDistanceScaling = add("entityDistanceScaling", 1.0);
    private final class_7172<Double> gamma = add("gamma", 0.5);
    private final class_7172<Double> mouseSensitivity = add("mouseSensitivity", 0.5);
    private final class_7172<Boolean> ao = add("ao", true);
    private final class_7172<Boolean> entityShadows = add("entityShadows", true);
    private final class_7172<Boolean> vsync = add("enableVsync", true);
    private final class_7172<Boolean> bobView = add("bobView", true);
    private final class_7172<Boolean> fullscreen = add("fullscreen", false);
    private final class_7172<Boolean> autoJump = add("autoJump", false);
    private final class_7172<Boolean> subtitles = add("showSubtitles", false);
    private final class_7172<Boolean> reducedDebugInfo = add("reducedDebugInfo", false);
    private final class_7172<GraphicsMode> graphicsMode = add("graphicsMode", GraphicsMode.FANCY);
    private final class_7172<ParticlesMode> particles = add("particles", ParticlesMode.ALL);
    private final class_7172<CloudRenderMode> clouds = add("renderClouds", CloudRenderMode.FANCY);
    private final class_7172<ChatVisibility> chatVisibility = add("chatVisibility", ChatVisibility.FULL);
    private final class_7172<AttackIndicator> attackIndicator = add("attackIndicator", AttackIndicator.CROSSHAIR);

    /**
     * Nothing is loaded here; the game's constructor takes the client and the game directory and
     * reads options.txt from it.
     */
    public class_315() {
        for (class_3419 c : class_3419.values()) sound.put(c, add("soundCategory_" + c.name().toLowerCase(), 1.0));
    }

    public class_7172<Integer> method_42503() { return viewDistance; }
    public class_7172<Integer> method_42510() { return simulationDistance; }
    public class_7172<Integer> method_42524() { return maxFps; }
    public class_7172<Integer> method_41808() { return fov; }
    public class_7172<Integer> method_42563() { return mipmapLevels; }
    public class_7172<Integer> method_42474() { return guiScale; }
    public class_7172<Double> method_42517() { return entityDistanceScaling; }
    public class_7172<Double> method_42473() { return gamma; }
    public class_7172<Double> method_42495() { return mouseSensitivity; }
    public class_7172<Double> method_45578(class_3419 category) { return sound.get(category); }
    public class_7172<Boolean> method_41792() { return ao; }
    public class_7172<Boolean> method_42435() { return entityShadows; }
    public class_7172<Boolean> method_42433() { return vsync; }
    public class_7172<Boolean> method_42448() { return bobView; }
    public class_7172<Boolean> method_42447() { return fullscreen; }
    public class_7172<Boolean> method_42423() { return autoJump; }
    public class_7172<Boolean> method_42443() { return subtitles; }
    public class_7172<Boolean> method_42442() { return reducedDebugInfo; }
    public class_7172<GraphicsMode> method_42534() { return graphicsMode; }
    public class_7172<ParticlesMode> method_42475() { return particles; }
    public class_7172<CloudRenderMode> method_42528() { return clouds; }
    public class_7172<ChatVisibility> method_42539() { return chatVisibility; }
    public class_7172<AttackIndicator> method_42565() { return attackIndicator; }

    /** write: saves every option as key:value to options.txt in the game directory. */
    public void method_1640() {
        List<String> lines = new ArrayList<>();
        // Each value goes out as its toString; the game writes a version line first, encodes each
        // value through its codec, and also saves key bindings and other settings.
        all.forEach((k, v) -> lines.add(k + ":" + v.method_41753()));
        try {
            Files.write(Path.of("options.txt"), lines);
        } catch (IOException e) {
            // The game logs this failure through its logger instead of printing it.
            System.err.println("Failed to save options: " + e);
        }
    }
}
