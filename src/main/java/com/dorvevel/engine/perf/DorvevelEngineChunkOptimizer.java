package com.dorvevel.engine.perf;

import com.dorvevel.engine.culling.FrustumOctreeAccelerator;
import com.dorvevel.engine.culling.VFrustum;
import com.dorvevel.engine.render.graph.ChunkSectionGraph;
import com.dorvevel.engine.render.light.DorvevelEngineLightEngine;
import com.dorvevel.engine.render.light.LightPipeline;
import com.dorvevel.engine.render.util.ResettableQueue;

import net.minecraft.class_1920;
import net.minecraft.class_2338;

import org.joml.Matrix4f;

/**
 * Facade — single entry point for all DorvevelEngine chunk performance systems.
 */
public final class DorvevelEngineChunkOptimizer {

    /**
     * Single shared instance. The frustum, graph and buffer are created once and reused every
     * frame.
     */
    public static final DorvevelEngineChunkOptimizer INSTANCE = new DorvevelEngineChunkOptimizer();

    // Subsystems
    private final VFrustum               frustum = new VFrustum();
    private final ChunkSectionGraph      graph   = new ChunkSectionGraph();

    // Visibility lookup buffer filled by the octree accelerator
    // Sized as 4096 bits (512 bytes)
    private final byte[] frustumBuf = new byte[4096 / Byte.SIZE];

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    private DorvevelEngineChunkOptimizer() {}

    /**
     * Call once per frame with current camera matrices.
     *
     * @param modelView  ModelView matrix from the camera
     * @param proj       Projection matrix
     * @param camX/Y/Z   Camera world position
     */
    public void updateFrustum(Matrix4f modelView, Matrix4f proj,
                              double camX, double camY, double camZ) {
        // The camera position is set before the planes are calculated. updateFrustum must run each
        // frame before updateGraph and classifyArea, because both read this frustum.
        frustum.setCameraPosition(camX, camY, camZ);
        frustum.calculateFrustum(modelView, proj);
    }

    /**
     * Update the section graph for the current camera position.
     *
     * @param cameraSection The ChunkSectionGraph.GraphNode the camera is inside.
     * @param smartCull     Whether smart culling is enabled.
     */
    public void updateGraph(ChunkSectionGraph.GraphNode cameraSection, boolean smartCull) {
        // Offset frustum so camera's cube is always included (prevents self-cull)
        VFrustum adjusted = frustum.offsetToFullyIncludeCameraCube(16);
        // The graph receives the adjusted copy; the stored frustum is not changed.
        graph.update(cameraSection, adjusted, smartCull);
    }

    /**
     * Classify a region for area-culling. Results are stored in {@link #frustumBuf}.
     *
     * @param minX   Minimum X
     * @param minY   Minimum Y
     * @param minZ   Minimum Z
     * @param width  Width of the area
     */
    public void classifyArea(int minX, int minY, int minZ, int width) {
        FrustumOctreeAccelerator.updateFrustumVisibility(
                frustum, frustumBuf, minX, minY, minZ, width);
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public byte[] getFrustumBuffer() { return frustumBuf; }

    public ResettableQueue<ChunkSectionGraph.GraphNode> getVisibleSections() {
        // Returns the graph's own queue, whose contents change on the next update.
        return graph.getVisibleSections();
    }

    public ResettableQueue<ChunkSectionGraph.GraphNode> getRebuildQueue() {
        return graph.getRebuildQueue();
    }

    public VFrustum getFrustum()          { return frustum; }
    public ChunkSectionGraph getGraph() { return graph; }
    /**
     * A process-wide singleton shared with every other user of BuildTimeProfiler.INSTANCE.
     */
    public BuildTimeProfiler getBuildProfiler() { return BuildTimeProfiler.INSTANCE; }

    // ── Chunk build hooks ─────────────────────────────────────────────────────

    /**
     * Wrap each chunk section build with these calls.
     * Starts the DorvevelEngineLightEngine section for the given origin.
     *
     * @param world   The world view for light sampling.
     * @param origin  World position of the chunk section origin (minX, minY, minZ).
     */
    public void beginSectionBuild(class_1920 world, class_2338 origin) {
        // Only the light section is opened here. endSectionBuild just records the duration the
        // caller measured and does not touch the light engine.
        DorvevelEngineLightEngine.get().beginSection(
            world,
            origin.method_10263(), origin.method_10264(), origin.method_10260());
    }

    public void endSectionBuild(long durationNs) {
        BuildTimeProfiler.INSTANCE.recordBuild(durationNs);
    }

    /** Returns the active LightPipeline. */
    public LightPipeline getActiveLightPipeline() {
        return DorvevelEngineLightEngine.get().getActivePipeline();
    }
}
