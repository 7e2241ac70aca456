package com.dorvevel.engine.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * VFrustum — view frustum tested against boxes in world coordinates.
 * <p>
 * The planes come from proj × modelView, which map positions relative to the camera, so every box
 * is moved by the camera position before JOML's FrustumIntersection tests it.
 */
public final class VFrustum {

    /** Blocks the apex moves back per step in {@link #offsetToFullyIncludeCameraCube}. */
    private static final float OFFSET_STEP = 1.0f;

    /**
     * Upper bound on those steps. A projection that never widens with distance (orthographic)
     * would otherwise step forever; the copy then keeps the last position.
     */
    private static final int MAX_OFFSET_STEPS = 1024;

    private final FrustumIntersection intersection = new FrustumIntersection();
    private final Matrix4f projModelView = new Matrix4f();
    /** Unit view direction in world space: the inward normal of the near plane. */
    private final Vector3f viewDir = new Vector3f();
    private double camX, camY, camZ;

    public VFrustum() {}

    public void setCameraPosition(double x, double y, double z) {
        camX = x;
        camY = y;
        camZ = z;
    }

    public void calculateFrustum(Matrix4f modelView, Matrix4f proj) {
        proj.mul(modelView, projModelView);
        intersection.set(projModelView, false);
        Vector4f near = projModelView.frustumPlane(Matrix4fc.PLANE_NZ, new Vector4f());
        viewDir.set(near.x, near.y, near.z).normalize();
    }

    /**
     * Returns a new frustum whose apex is moved back against the view direction until the
     * grid-aligned cube of {@code size} that holds the camera lies fully inside. This frustum is
     * not changed.
     */
    public VFrustum offsetToFullyIncludeCameraCube(int size) {
        VFrustum copy = new VFrustum();
        copy.projModelView.set(projModelView);
        copy.intersection.set(projModelView, false);
        copy.viewDir.set(viewDir);
        copy.setCameraPosition(camX, camY, camZ);

        // The cube is the one the camera stands in, e.g. camera x 8.5 or 0.0 with size 16 gives
        // 0..16, the camera's own chunk section.
        double minX = Math.floor(camX / size) * size;
        double minY = Math.floor(camY / size) * size;
        double minZ = Math.floor(camZ / size) * size;
        for (int i = 0; i < MAX_OFFSET_STEPS; i++) {
            int res = copy.intersection.intersectAab(
                    (float) (minX - copy.camX), (float) (minY - copy.camY), (float) (minZ - copy.camZ),
                    (float) (minX + size - copy.camX), (float) (minY + size - copy.camY),
                    (float) (minZ + size - copy.camZ));
            if (res == FrustumIntersection.INSIDE) break;
            copy.camX -= viewDir.x * OFFSET_STEP;
            copy.camY -= viewDir.y * OFFSET_STEP;
            copy.camZ -= viewDir.z * OFFSET_STEP;
        }
        return copy;
    }

    /**
     * JOML's codes: -2 fully inside, -1 partly inside, 0..5 the index of the plane that culls the
     * box.
     */
    public int cubeInFrustum(float minX, float minY, float minZ,
                             float maxX, float maxY, float maxZ) {
        return intersection.intersectAab(
                (float) (minX - camX), (float) (minY - camY), (float) (minZ - camZ),
                (float) (maxX - camX), (float) (maxY - camY), (float) (maxZ - camZ));
    }

    /** True when any part of the box may be visible. */
    public boolean testFrustum(float minX, float minY, float minZ,
                               float maxX, float maxY, float maxZ) {
        return intersection.testAab(
                (float) (minX - camX), (float) (minY - camY), (float) (minZ - camZ),
                (float) (maxX - camX), (float) (maxY - camY), (float) (maxZ - camZ));
    }
}
