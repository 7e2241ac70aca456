/*
 * Walks loaded sections breadth-first outward from a root each frame, collecting non-empty
 * sections inside the frustum and any that need a rebuild. update resets the shared queues, stamps
 * a new frameId and seeds the root, then drains sectionQueue through either the visibility-limited
 * or the plain adjacency walk. tryAdd queues each neighbour at most once per frame by comparing
 * its frameId, but later visits can still lower its directionChanges before it is polled. Results
 * stay valid until the next update clears them.
 */
package com.dorvevel.engine.render.graph;

import com.dorvevel.engine.culling.VFrustum;
import com.dorvevel.engine.render.util.ResettableQueue;

/**
 * Graph-based BFS visitor over sections, with per-frame reusable storage.
 * <p>
 * Two modes:
 * <ul>
 *   <li><b>smart-cull:</b> walks only through the directions the section's visibility allows,
 *   limited by the number of direction changes</li>
 *   <li><b>open-cull:</b> full adjacency flood-fill</li>
 * </ul>
 */
public final class ChunkSectionGraph {
    /** Max direction changes allowed before a node is skipped. */
    public static int maxDirectionChanges = 2;

    // ── Per-frame resettable state ────────────────────────
    private final ResettableQueue<GraphNode> sectionQueue = new ResettableQueue<>(4096);
    /**
     * Output queues reused across frames; beginFrame clears them and callers read them through the
     * getters.
     */
    private final ResettableQueue<GraphNode> visibleSections = new ResettableQueue<>(4096);
    private final ResettableQueue<GraphNode> rebuildQueue = new ResettableQueue<>(512);
    /**
     * Incremented on each update; nodes start at 0, so after the first update (frameId 1) every
     * node counts as unvisited until tryAdd stamps it.
     */
    private int frameId = 0;

    private VFrustum frustum;
    private int nonEmpty = 0;

    /**
     * Call before reading the getters; with a null root nothing is queued and all three results
     * stay empty for the frame.
     */
    public void update(GraphNode root, VFrustum frustum, boolean smartCull) {
        this.frustum = frustum;
        beginFrame();
        enqueueRoot(root);
        if (smartCull) {
            traverseSmart();
        } else {
            traverseOpen();
        }
    }

    public ResettableQueue<GraphNode> getVisibleSections() {
        return visibleSections;
    }
    public ResettableQueue<GraphNode> getRebuildQueue() {
        return rebuildQueue;
    }
    public int getNonEmptyCount() {
        return nonEmpty;
    }

    // ── Traversal ─────────────────────────────────────────

    private void traverseSmart() {
        while (sectionQueue.hasNext()) {
            GraphNode sec = sectionQueue.poll();
            if (notInFrustum(sec)) continue;
            // Read at poll time, so the count reflects every parent polled before this node; a
            // node dropped here keeps its frameId stamp and is not queued again this frame.
            if (sec.directionChanges > maxDirectionChanges) continue;
            accept(sec);
            visitNeighbours(sec, (byte) (sec.visibilityDirs & sec.directions));
        }
    }

    private void traverseOpen() {
        while (sectionQueue.hasNext()) {
            GraphNode sec = sectionQueue.poll();
            if (notInFrustum(sec)) continue;
            accept(sec);
            visitNeighbours(sec, (byte) (sec.adjDirs & sec.directions));
        }
    }

    private void accept(GraphNode sec) {
        if (!sec.isEmpty()) {
            visibleSections.ensureCapacity(1);
            visibleSections.add(sec);
            nonEmpty++;
        }
        // Rebuild requests are collected even for empty sections, which are kept out of
        // visibleSections.
        if (sec.needsRebuild()) {
            rebuildQueue.ensureCapacity(1);
            rebuildQueue.add(sec);
        }
    }

    private void visitNeighbours(GraphNode sec, byte dirs) {
        dirs &= sec.adjDirs;
        // Reserves room for all six possible neighbours up front, before any tryAdd call.
        sectionQueue.ensureCapacity(6);
        // direction indices: 0 down, 1 up, 2 north, 3 south, 4 west, 5 east
        tryAdd(sec, sec.adjDown, (byte) 0, (byte) 1, dirs);
        tryAdd(sec, sec.adjUp, (byte) 1, (byte) 0, dirs);
        tryAdd(sec, sec.adjNorth, (byte) 2, (byte) 3, dirs);
        tryAdd(sec, sec.adjSouth, (byte) 3, (byte) 2, dirs);
        tryAdd(sec, sec.adjWest, (byte) 4, (byte) 5, dirs);
        tryAdd(sec, sec.adjEast, (byte) 5, (byte) 4, dirs);
    }

    private void tryAdd(GraphNode from, GraphNode to, byte dir, byte opposite, byte dirs) {
        if (to == null || (dirs & (1 << dir)) == 0) return;
        if (to.frameId != frameId) {
            to.frameId = frameId;
            to.mainDir = dir;
            to.sourceDirs = (byte) (1 << dir);
            byte steps = (byte) (from.steps + 1);
            // Within the first nine steps the count starts at 0, so the minimum check below cannot
            // raise it; from step 10 it starts at 127 and takes the smallest dc any parent offers.
            to.directionChanges = (steps < 10) ? (byte) 0 : (byte) 127;
            to.steps = steps;
            // Clearing the bit opposite to the travel direction stops descendants from turning
            // back, e.g. moving up (1) removes down (0).
            to.directions = (byte) (from.directions & ~(1 << opposite));
            sectionQueue.add(to);
        }
        to.sourceDirs |= (byte) (1 << dir);
        // A change is counted when the parent was never entered through this direction and is
        // non-empty; the root's sourceDirs holds only bit 7, so a first move from a non-empty root
        // counts.
        boolean increase = (from.sourceDirs & (1 << dir)) == 0 && !from.isEmpty();
        byte dc = increase ? (byte) (from.directionChanges + 1) : from.directionChanges;
        if (dc < to.directionChanges) {
            to.directionChanges = dc;
        }
    }

    private boolean notInFrustum(GraphNode sec) {
        int res = sec.getFrustumResult();
        // A result of 0 or more culls the section without testing; -1 means undecided, and smaller
        // values are treated as visible.
        if (res > -1) return true;
        if (res == -1) {
            return !frustum.testFrustum(
                    sec.getMinX(), sec.getMinY(), sec.getMinZ(),
                    sec.getMinX() + 16.0f, sec.getMinY() + 16.0f, sec.getMinZ() + 16.0f);
        }
        return false;
    }

    // ── Frame lifecycle ───────────────────────────────────

    private void beginFrame() {
        frameId++;
        nonEmpty = 0;
        sectionQueue.clear();
        visibleSections.clear();
        rebuildQueue.clear();
    }

    private void enqueueRoot(GraphNode root) {
        if (root == null) return;
        root.frameId = frameId;
        root.mainDir = 7;
        // Bit 7 marks the root as entered from no real direction, and all-ones directions lets it
        // spread every way.
        root.sourceDirs = (byte) 0x80;
        root.directions = (byte) 0xFF;
        root.directionChanges = 0;
        root.steps = 0;
        long vis = 0L;
        for (int d = 0; d < 6; ++d) {
            vis |= 1L << (48 + d);
            vis |= 1L << (56 + d);
        }
        root.visibility |= vis;
        sectionQueue.add(root);
    }

    // ── GraphNode contract ────────────────────────────────

    public static abstract class GraphNode {
        /** Ephemeral per-frame state. */
        int frameId = 0;
        /**
         * mainDir and sourceDirs hold the first and all directions this node was reached through
         * this frame; directions is the inherited mask of allowed moves and steps the hop count
         * from the root.
         */
        byte mainDir = 0;
        byte sourceDirs = 0;
        byte directions = 0;
        byte directionChanges = 0;
        byte steps = 0;

        /** Precomputed OR of all non-null adjacent section directions. */
        public byte adjDirs = 0;
        /** Directions the walk may leave this section through in smart-cull mode. */
        public byte visibilityDirs = 0;
        /** Packed visibility bitmask. */
        public long visibility = 0L;

        /** Direct adjacency links (null = no chunk/section loaded). */
        public GraphNode adjDown = null;   // down
        public GraphNode adjUp = null;   // up
        public GraphNode adjNorth = null;   // north
        public GraphNode adjSouth = null;   // south
        public GraphNode adjWest = null;   // west
        public GraphNode adjEast = null;   // east

        public abstract float getMinX();
        public abstract float getMinY();
        public abstract float getMinZ();
        public abstract boolean isEmpty();
        public abstract boolean needsRebuild();
        public abstract int getFrustumResult();
    }
}
