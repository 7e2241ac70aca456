/*
 * Draws a text panel in the top-left corner when the static enabled flag is set. It combines
 * visible-section and rebuild stats from DorvevelEngineChunkOptimizer and BuildTimeProfiler with
 * rolling averages over the last 60 frame and GUI timings. beginFrame and endFrame must bracket
 * each frame. The GUI profiler is fed only by callers through getGuiProfiler.
 */
package com.dorvevel.engine.perf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * F3-style text overlay showing DorvevelEngine chunk stats and frame timing.
 */
public final class DorvevelEngineDebugOverlay {

    public static final DorvevelEngineDebugOverlay INSTANCE = new DorvevelEngineDebugOverlay();

    /**
     * The flag only gates drawing; beginFrame and endFrame keep recording while it is false.
     */
    public static boolean enabled = false;

    // GUI and frame time tracking
    private final DorvevelEngineProfiler guiProfiler   = new DorvevelEngineProfiler("GUI",    60);
    private final DorvevelEngineProfiler frameProfiler = new DorvevelEngineProfiler("Frame",  60);
    private long lastFrameStart = System.nanoTime();

    private DorvevelEngineDebugOverlay() {}

    // ── Frame timing ─────────────────────────────────────────────────────────

    public void beginFrame() {
        lastFrameStart = System.nanoTime();
    }

    public void endFrame() {
        // If beginFrame was skipped, this measures from the previous beginFrame or from
        // construction.
        frameProfiler.record(System.nanoTime() - lastFrameStart);
    }

    public DorvevelEngineProfiler getGuiProfiler()   { return guiProfiler; }
    public DorvevelEngineProfiler getFrameProfiler() { return frameProfiler; }

    // ── Rendering ─────────────────────────────────────────────────────────────

    public void render(class_332 context, DorvevelEngineChunkOptimizer opt) {
        if (!enabled) return;

        class_310 mc      = class_310.method_1551();
        class_327 textRenderer = mc.field_1772;
        List<String> lines = buildLines(opt);

        int x = 4;
        int y = 4;
        // Font line height (9) plus one pixel spacing
        int lineH = 9 + 1;

        // Shadow background
        int bg  = 0x88000000;
        // Font line height 9 plus 1 gives lineH 10. With three lines, panelH is 34 and the
        // background spans y 2 to 38.
        int txt = 0xFFFFFF;
        int panelH = lines.size() * lineH + 4;
        // The panel is as wide as the widest line plus 8; 100 is used only if no lines exist.
        int panelW = lines.stream().mapToInt(textRenderer::method_1727).max().orElse(100) + 8;

        context.method_25294(x - 2, y - 2, x + panelW, y + panelH, bg);

        for (int i = 0; i < lines.size(); i++) {
            context.method_25303(textRenderer, lines.get(i), x, y + i * lineH, txt);
        }
    }

    // ── Lines ─────────────────────────────────────────────────────────────────

    private List<String> buildLines(DorvevelEngineChunkOptimizer opt) {
        BuildTimeProfiler bp = opt.getBuildProfiler();
        // Capacity 3 matches the three lines always added.
        List<String> out = new ArrayList<>(3);
        // § codes are Minecraft formatting codes: §e yellow, §c red, §a green, §r reset.
        out.add("§eDorvevelEngine§r debug overlay");

        // Chunks
        int visible   = opt.getVisibleSections().size();
        // This reads the last completed one-second bucket, not the one still filling.
        int builds    = bp.getBuildsLastSecond();
        float avgMs   = bp.getAverageBuildMs();
        // %-4d left-justifies each count in four columns so the fields stay aligned as values
        // change.
        out.add(String.format(" vis:%-4d  reb/s:%-4d  build:%.1fms", visible, builds, avgMs));

        // Frame timing
        float frameMs = frameProfiler.getAverageMs();
        float guiMs   = guiProfiler.getAverageMs();
        // The status switches to REBUILD STORM when the previous second had over 150 builds.
        out.add(String.format(" frame:%.1fms  GUI:%.1fms  %s",
                frameMs, guiMs, bp.isStorm() ? "§cREBUILD STORM§r" : "§aOK§r"));

        return out;
    }
}
