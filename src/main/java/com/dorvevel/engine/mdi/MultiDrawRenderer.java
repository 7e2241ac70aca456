package com.dorvevel.engine.mdi;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * High-level MDI renderer that accumulates section draw commands across
 * a full frame and submits them in one or two batched draw calls.
 *
 * Usage lifecycle (one frame):
 *   beginFrame()
 *   queueSolidSection()    x N  (called from render loop)
 *   queueTranslucentSection() x N
 *   endFrame()             — flushes all queued draws to the GPU
 *
 * This separates solid geometry from translucent geometry in two separate
 * MDI calls.
 *
 * Thread-safety: queue operations are single-threaded (render thread).
 * Statistics are volatile for debug overlay access.
 */
public final class MultiDrawRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/mdr");

    // ---------------------------------------------------------------- //
    //  Command buffers (one per render pass)
    // ---------------------------------------------------------------- //

    private static final int INITIAL_CAPACITY = 1024;

    private static final CommandBuffer solidCmds =
        new CommandBuffer(INITIAL_CAPACITY);

    /**
     * Both buffers are static and shared; the translucent one starts at 256 commands and grows on
     * demand.
     */
    private static final CommandBuffer transCmds =
        new CommandBuffer(INITIAL_CAPACITY / 4);

    // ---------------------------------------------------------------- //
    //  Frame state
    // ---------------------------------------------------------------- //

    private static final AtomicBoolean frameActive = new AtomicBoolean(false);

    // Per-frame stats (readable at any time, written only at endFrame)
    private static volatile int  framesThisSecond = 0;
    private static volatile int  lastSecondFrames = 0;
    /**
     * Start of the current one-second counting window.
     */
    private static volatile long secondStart      = System.currentTimeMillis();

    private MultiDrawRenderer() {}

    // ---------------------------------------------------------------- //
    //  Frame lifecycle
    // ---------------------------------------------------------------- //

    /** Call at the start of the game render phase. */
    public static void beginFrame() {
        // With the config off no frame opens, so every queue call is ignored.
        if (!DorvevelEngineConfig.get().mdiEnabled) return;
        // init returns at once after its first call, so the repeated call only re-checks until
        // shutdown resets it.
        if (!MdiRenderer.isMdiActive()) MdiRenderer.init();

        // A second beginFrame without endFrame keeps the already queued commands.
        if (frameActive.compareAndSet(false, true)) {
            solidCmds.reset();
            transCmds.reset();
        }
    }

    /**
     * Queue a solid chunk section for MDI rendering.
     *
     * @param indexCount   GL element count for this section
     * @param firstIndex   element offset in the shared index buffer
     * @param baseVertex   offset added to each index
     * @param drawIndex    section index, passed as baseInstance
     */
    public static void queueSolidSection(int indexCount, int firstIndex,
                                          int baseVertex, int drawIndex) {
        // Commands are accepted only between beginFrame and endFrame while MDI is active;
        // otherwise they are dropped silently.
        if (!frameActive.get() || !MdiRenderer.isMdiActive()) return;
        // instanceCount is fixed at 1 and drawIndex becomes baseInstance.
        solidCmds.add(indexCount, 1, firstIndex, baseVertex, drawIndex);
    }

    /**
     * Queue a translucent chunk section for MDI rendering.
     * Translucent cannot be sorted by depth in MDI (order is fixed by command
     * buffer position), so use only for sections already sorted before calling.
     */
    public static void queueTranslucentSection(int indexCount, int firstIndex,
                                                int baseVertex, int drawIndex) {
        if (!frameActive.get() || !MdiRenderer.isMdiActive()) return;
        // Commands flush in queue order, so the caller's sort order is the draw order.
        transCmds.add(indexCount, 1, firstIndex, baseVertex, drawIndex);
    }

    /**
     * End frame: flush both pass buffers to the GPU.
     * Call at end of the game render phase.
     */
    public static void endFrame() {
        // The frame closes before the config check, so turning MDI off mid-frame still ends it;
        // the queued commands stay until the next beginFrame.
        if (!frameActive.compareAndSet(true, false)) return;
        if (!DorvevelEngineConfig.get().mdiEnabled) return;

        try {
            if (!solidCmds.isEmpty()) {
                // Solid draws flush before translucent ones so translucent geometry lands over
                // them.
                MdiRenderer.flush(solidCmds, org.lwjgl.opengl.GL11C.GL_UNSIGNED_INT);
            }
            if (!transCmds.isEmpty()) {
                MdiRenderer.flush(transCmds, org.lwjgl.opengl.GL11C.GL_UNSIGNED_INT);
            }

            // Frame counter
            framesThisSecond++;
            // Only frames that reach this point are counted, e.g. 120 endFrame calls in one window
            // make getMdiFps return 120.
            long now = System.currentTimeMillis();
            // The count updates only when a frame ends after at least 1000 ms have passed.
            if (now - secondStart >= 1000L) {
                lastSecondFrames = framesThisSecond;
                framesThisSecond = 0;
                secondStart      = now;
            }

        } catch (Exception e) {
            // The frame stays closed after an error; the next beginFrame clears both queues.
            LOGGER.warn("[DorvevelEngine] MultiDrawRenderer.endFrame error: {}", e.getMessage());
        }
    }

    // ---------------------------------------------------------------- //
    //  Stats
    // ---------------------------------------------------------------- //

    public static int queuedSolidCount()   { return solidCmds.size(); }
    /**
     * Counts stay at the last frame's values until the next beginFrame, because endFrame does not
     * clear the queues.
     */
    public static int queuedTransCount()   { return transCmds.size(); }
    public static boolean isFrameActive()  { return frameActive.get(); }
    public static int getMdiFps()          { return lastSecondFrames; }

    // ---------------------------------------------------------------- //
    //  Shutdown
    // ---------------------------------------------------------------- //

    public static void shutdown() {
        // The queues are cleared and the frame is closed before the GL buffer is released.
        solidCmds.reset();
        transCmds.reset();
        frameActive.set(false);
        MdiRenderer.shutdown();
    }
}
