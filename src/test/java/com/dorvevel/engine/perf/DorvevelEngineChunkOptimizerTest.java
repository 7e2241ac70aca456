package com.dorvevel.engine.perf;

import com.dorvevel.engine.render.graph.ChunkSectionGraph;
import com.dorvevel.engine.render.util.ResettableQueue;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class DorvevelEngineChunkOptimizerTest {

    private static final DorvevelEngineChunkOptimizer OPT = DorvevelEngineChunkOptimizer.INSTANCE;

    // The camera's section starts at (160, 64, 320). The area classified by the octree holds the
    // 4x4x4 sections at offsets x -4..-1, y -2..1, z -3..0 from it.
    private static final int OX = 160, OY = 64, OZ = 320;
    private static final int AREA_X = OX - 64, AREA_Y = OY - 32, AREA_Z = OZ - 48;

    /** A section at offsets (i, j, k) from the camera's; it reads its code from the octree. */
    private static final class Section extends ChunkSectionGraph.GraphNode {
        final int x, y, z;

        Section(int i, int j, int k) {
            x = OX + 16 * i;
            y = OY + 16 * j;
            z = OZ + 16 * k;
        }

        @Override public float getMinX() { return x; }
        @Override public float getMinY() { return y; }
        @Override public float getMinZ() { return z; }
        @Override public boolean isEmpty() { return false; }
        @Override public boolean needsRebuild() { return false; }

        /** The octree code inside the classified area; -1 (untested) outside it. */
        @Override public int getFrustumResult() {
            int a = (x - AREA_X) >> 4, b = (y - AREA_Y) >> 4, c = (z - AREA_Z) >> 4;
            if ((a | b | c) < 0 || a > 3 || b > 3 || c > 3) return -1;
            // Same layout as FrustumOctreeAccelerator: child block x*32+y*16+z*8, leaf x*4+y*2+z.
            int idx = ((a >> 1) << 5) + ((b >> 1) << 4) + ((c >> 1) << 3)
                    + ((a & 1) << 2) + ((b & 1) << 1) + (c & 1);
            return OPT.getFrustumBuffer()[idx];
        }
    }

    /** Links {@code to} west of {@code from}. */
    private static void west(Section from, Section to) {
        from.adjWest = to;
        from.adjDirs |= 1 << 4;
        to.adjEast = from;
        to.adjDirs |= 1 << 5;
    }

    /** Links {@code to} north of {@code from}. */
    private static void north(Section from, Section to) {
        from.adjNorth = to;
        from.adjDirs |= 1 << 2;
        to.adjSouth = from;
        to.adjDirs |= 1 << 3;
    }

    @Test
    void walksSectionsThroughTheFrustum() {
        // The camera stands on the west face of its section and looks west with a 90 degree field
        // of view, so the stored frustum has the whole section behind its near plane.
        Matrix4f lookWest = new Matrix4f().setLookAt(0, 0, 0, -1, 0, 0, 0, 1, 0);
        Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(90), 1f, 0.05f, 1000f);
        OPT.updateFrustum(lookWest, proj, OX, OY + 8, OZ + 8);
        OPT.classifyArea(AREA_X, AREA_Y, AREA_Z, 64);

        Section cam = new Section(0, 0, 0);
        Section ahead1 = new Section(-1, 0, 0);   // cut by the near plane: tested exactly
        Section ahead2 = new Section(-2, 0, 0);   // fully inside
        Section right1 = new Section(-2, 0, -1);  // partly inside
        Section right2 = new Section(-2, 0, -2);  // partly inside
        Section right3 = new Section(-2, 0, -3);  // outside the right-hand plane
        Section behind1 = new Section(1, 0, 0);   // in front of the moved-back apex
        Section behind2 = new Section(2, 0, 0);   // behind even the moved-back apex
        west(cam, ahead1);
        west(ahead1, ahead2);
        north(ahead2, right1);
        north(right1, right2);
        north(right2, right3);
        west(behind1, cam);
        west(behind2, behind1);

        assertEquals(FrustumIntersection.INSIDE, ahead2.getFrustumResult());
        assertEquals(FrustumIntersection.INTERSECT, right1.getFrustumResult());
        assertEquals(FrustumIntersection.PLANE_PX, right3.getFrustumResult());

        // A second frame must start from empty queues.
        OPT.updateGraph(cam, false);
        OPT.updateGraph(cam, false);

        ResettableQueue<ChunkSectionGraph.GraphNode> queue = OPT.getVisibleSections();
        assertEquals(6, queue.size());
        Set<ChunkSectionGraph.GraphNode> visible = new HashSet<>();
        while (queue.hasNext()) visible.add(queue.poll());
        // The camera's section is kept by the adjusted copy; right3 is culled by its cached code
        // although the copy takes it in part, and behind2 by the exact test.
        assertEquals(Set.of(cam, ahead1, ahead2, right1, right2, behind1), visible);
        // The stored frustum was not moved: it still culls the camera's section.
        assertFalse(OPT.getFrustum().testFrustum(OX, OY, OZ, OX + 16, OY + 16, OZ + 16));
    }
}
