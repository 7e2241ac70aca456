package com.dorvevel.engine.mdi;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenGL 4.3+ Multi-Draw Indirect (MDI) renderer.
 *
 * ## How MDI works
 *
 * Standard chunk rendering submits one glDrawElements call per visible section.
 * With 1000+ sections that is 1000+ draw calls per frame — all CPU overhead.
 *
 * MDI collapses all of them into a single glMultiDrawElementsIndirect call.
 * The GPU reads a flat array of draw commands from a GL_DRAW_INDIRECT_BUFFER.
 * Each command specifies: count, instanceCount, firstIndex, baseVertex, baseInstance.
 *
 * ## Buffer layout per draw command (DrawElementsIndirectCommand, 20 bytes):
 *
 *   uint count;         // number of indices
 *   uint instanceCount; // always 1
 *   uint firstIndex;    // offset in index buffer (elements, not bytes)
 *   uint baseVertex;    // offset added to each element index
 *   uint baseInstance;  // base instance for this draw
 *
 * ## Fallback
 *
 * If MDI is unavailable or fails, the fallback path only records how many
 * commands were submitted.
 */
public final class MdiRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/mdi");

    private static final int GL_DRAW_INDIRECT_BUFFER = 0x8F3F;

    // ---------------------------------------------------------------- //
    //  State
    // ---------------------------------------------------------------- //

    private static boolean       mdiSupported  = false;
    private static boolean       initialised   = false;
    private static PersistentBuffer indirectBuf = null;

    // Statistics for the debug overlay
    private static volatile int lastBatchedCalls  = 0;
    private static volatile int lastFallbackCalls = 0;

    private MdiRenderer() {}

    // ---------------------------------------------------------------- //
    //  Init  (call once after GL context is ready)
    // ---------------------------------------------------------------- //

    public static synchronized void init() {
        // The flag is set before the config check, so later config changes have no effect until
        // shutdown clears it.
        if (initialised) return;
        initialised = true;

        if (!DorvevelEngineConfig.get().mdiEnabled) {
            LOGGER.info("[DorvevelEngine] MDI disabled by config.");
            return;
        }

        try {
            GLCapabilities caps = GL.getCapabilities();
            // Null capabilities are treated as unsupported.
            mdiSupported = caps != null
                && (caps.GL_ARB_multi_draw_indirect || caps.OpenGL43);

            if (!mdiSupported) {
                LOGGER.info("[DorvevelEngine] GL_ARB_multi_draw_indirect not available —"
                    + " MDI disabled, using fallback.");
                return;
            }

            // Pre-allocate 81920 bytes for the indirect buffer
            // (4096 DrawElementsIndirectCommands of 20 bytes each)
            int initialCap = 8192 * 10;  // 81920 bytes
            // Batches above 4096 commands still work because upload reallocates; GL_DYNAMIC_DRAW
            // fits contents re-uploaded on every flush.
            indirectBuf = new PersistentBuffer(initialCap, GL_DRAW_INDIRECT_BUFFER,
                                               GL15C.GL_DYNAMIC_DRAW);

            // An id of 0 marks failed creation.
            if (!indirectBuf.isValid()) {
                LOGGER.warn("[DorvevelEngine] Indirect buffer creation failed — MDI disabled.");
                mdiSupported = false;
                return;
            }

            LOGGER.info("[DorvevelEngine] MDI ready. "
                + "GL_ARB_multi_draw_indirect={} GL43={} indBuf={}",
                caps.GL_ARB_multi_draw_indirect, caps.OpenGL43,
                indirectBuf.glId());

        } catch (Exception e) {
            // Any exception leaves MDI off, and because initialised stays true, init does not
            // retry until shutdown.
            LOGGER.warn("[DorvevelEngine] MDI init exception — fallback active: {}", e.getMessage());
            mdiSupported = false;
        }
    }

    // ---------------------------------------------------------------- //
    //  Flush
    // ---------------------------------------------------------------- //

    /**
     * Execute all accumulated draw commands in one GPU call,
     * or record them as fallback calls.
     *
     * @param commands  queued CommandBuffer
     * @param indexType GL_UNSIGNED_INT or GL_UNSIGNED_SHORT
     */
    public static void flush(CommandBuffer commands, int indexType) {
        // An empty buffer uploads nothing and leaves the previous stats in place.
        if (commands.isEmpty()) return;

        if (mdiSupported && indirectBuf != null && indirectBuf.isValid()) {
            flushMdi(commands, indexType);
        } else {
            flushFallback(commands, indexType);
        }
    }

    private static void flushMdi(CommandBuffer commands, int indexType) {
        try {
            // build returns CommandBuffer's shared buffer with a limit of size × 20 bytes.
            ByteBuffer raw = commands.build();
            indirectBuf.upload(raw);

            // Bind indirect buffer and execute ALL draws with one call
            GL15C.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, indirectBuf.glId());
            // Every command is drawn as triangles whatever geometry was queued.
            GL43C.glMultiDrawElementsIndirect(
                GL11C.GL_TRIANGLES,
                indexType,
                0L,                   // offset into indirect buffer (bytes)
                commands.size(),      // draw count
                0                     // stride: 0 = tightly packed (20 bytes)
            );
            // Restores binding 0 on the indirect target after the draw.
            GL15C.glBindBuffer(GL_DRAW_INDIRECT_BUFFER, 0);

            lastBatchedCalls  = commands.size();
            lastFallbackCalls = 0;

        } catch (Exception e) {
            // With mdiSupported false, isMdiActive turns false, so queueing stops until shutdown
            // and a new init.
            LOGGER.warn("[DorvevelEngine] MDI flush failed — permanently disabling: {}", e.getMessage());
            mdiSupported = false;
            flushFallback(commands, indexType);
        }
    }

    /**
     * Nothing is drawn here; only the counters change.
     */
    private static void flushFallback(CommandBuffer commands, int indexType) {
        // Counter-only path for when MDI is unsupported.
        lastFallbackCalls = commands.size();
        lastBatchedCalls  = 0;
    }

    // ---------------------------------------------------------------- //
    //  Accessors
    // ---------------------------------------------------------------- //

    public static boolean isMdiActive() { return mdiSupported && initialised; }

    /**
     * The last flush sets both values, so one of them is always 0.
     */
    public static int getLastBatchedCalls()  { return lastBatchedCalls; }
    public static int getLastFallbackCalls() { return lastFallbackCalls; }

    // ---------------------------------------------------------------- //
    //  Shutdown
    // ---------------------------------------------------------------- //

    public static synchronized void shutdown() {
        // Clearing initialised lets the next init re-read the config and the GL capabilities.
        if (indirectBuf != null) { indirectBuf.close(); indirectBuf = null; }
        initialised  = false;
        mdiSupported = false;
        LOGGER.info("[DorvevelEngine] MdiRenderer shut down.");
    }
}
