package com.dorvevel.engine.culling;

import java.util.Arrays;

/**
 * FrustumOctreeAccelerator — frustum culling a 2 livelli su array flat.
 */
public final class FrustumOctreeAccelerator {

    /**
     * The buffer length must be 8^LEVELS = 64. subdivide and leaf write indices 0..63.
     */
    private static final int LEVELS = 2;

    private FrustumOctreeAccelerator() {}

    /**
     * Esegue il frustum cull gerarchico e scrive i risultati nel buffer fornito.
     * Il buffer DEVE avere dimensione 8^levels (= 64 per LEVELS=2).
     *
     * @param frustum base frustum
     * @param buffer  buffer di output (es. 64 byte per LEVELS=2)
     * @param minX    AABB minX del nodo radice
     * @param minY    AABB minY del nodo radice
     * @param minZ    AABB minZ del nodo radice
     * @param width   lato del volume
     */
    public static void updateFrustumVisibility(VFrustum frustum, byte[] buffer,
                                               int minX, int minY, int minZ, int width) {
        // Fast-path: se la radice non è parziale (-1) riempio l'intero buffer senza subdividere
        int result = frustum.cubeInFrustum(minX, minY, minZ, minX + width, minY + width, minZ + width);
        // Any result other than -1 is copied into every cell. -1 (partly inside) is the only value
        // that forces subdivision.
        if (result != -1) {
            Arrays.fill(buffer, (byte) result);
        } else {
            // Width is halved with a shift at each level, so it should be a multiple of 4. A width
            // of 64 gives children of 32 and leaves of 16.
            subdivide(frustum, buffer, LEVELS, minX, minY, minZ, width, 0);
        }
    }

    /**
     * Subdivisione ricorsiva dell'octree.
     *
     * @param level      livello corrente (LEVELS → 1)
     * @param xMin..zMin origine del nodo corrente
     * @param prevWidth  lato del nodo corrente; i figli hanno lato prevWidth / 2
     * @param baseBufIdx offset inizio nel buffer per il nodo corrente
     */
    private static void subdivide(VFrustum frustum, byte[] buffer, int level,
                                  float xMin, float yMin, float zMin,
                                  int prevWidth, int baseBufIdx) {
        // With LEVELS 2, a partial child of the root lands here. Its 8 leaves fill that child's
        // 8-slot block.
        if (level == 1) {
            // Caso base: 8 leaf con dimensione = prevWidth / 2
            leaf(frustum, buffer, xMin, yMin, zMin, prevWidth, baseBufIdx);
            return;
        }

        int half = prevWidth >> 1;
        // ogni figlio occupa un blocco di 8^(level-1) elementi nel buffer
        int baseShift = (level - 1) * 3;

        for (int x = 0; x < 2; x++) {
            float xMin2 = xMin + x * half;
            float xMax2 = xMin2 + half;
            for (int y = 0; y < 2; y++) {
                float yMin2 = yMin + y * half;
                float yMax2 = yMin2 + half;
                for (int z = 0; z < 2; z++) {
                    float zMin2 = zMin + z * half;
                    float zMax2 = zMin2 + half;

                    int res = frustum.cubeInFrustum(xMin2, yMin2, zMin2, xMax2, yMax2, zMax2);
                    int idx = baseBufIdx + offset(baseShift, x, y, z);
                    // end is exclusive. A fully inside or outside child fills its whole block with
                    // one value.
                    int end = idx + (1 << baseShift); // blocco da (1<<baseShift) elementi

                    if (res != -1) {
                        fillRange(buffer, idx, end, (byte) res);
                    } else {
                        subdivide(frustum, buffer, level - 1, xMin2, yMin2, zMin2,
                                half, idx);
                    }
                }
            }
        }
    }

    /**
     * Caso base: subdiv 8 leaf con passo 1 nel buffer.
     * prevWidth qui è la dimensione del nodo PADRE; i leaf hanno dimensione half.
     */
    private static void leaf(VFrustum frustum, byte[] buffer,
                             float xMin, float yMin, float zMin,
                             int prevWidth, int baseBufIdx) {
        // Leaves are a quarter of the root width.
        int half = prevWidth >> 1;
        for (int x = 0; x < 2; x++) {
            float xMin2 = xMin + x * half;
            float xMax2 = xMin2 + half;
            for (int y = 0; y < 2; y++) {
                float yMin2 = yMin + y * half;
                float yMax2 = yMin2 + half;
                for (int z = 0; z < 2; z++) {
                    float zMin2 = zMin + z * half;
                    float zMax2 = zMin2 + half;
                    // idx = baseBufIdx + x*4 + y*2 + z  (passo diverso per ogni asse)
                    buffer[baseBufIdx + (x << 2) + (y << 1) + z] =
                            (byte) frustum.cubeInFrustum(xMin2, yMin2, zMin2, xMax2, yMax2, zMax2);
                }
            }
        }
    }

    /**
     * Calcola l'offset x/y/z di un figlio nel buffer.
     * Per baseShift=3: x*32 + y*16 + z*8
     */
    private static int offset(int baseShift, int x, int y, int z) {
        // Places x, y, z above baseShift in the same x*4+y*2+z order that leaf uses. A leaf index
        // is therefore its block start plus 0..7.
        return (x << (2 + baseShift)) + (y << (1 + baseShift)) + (z << baseShift);
    }

    private static void fillRange(byte[] buf, int from, int to, byte val) {
        for (int i = from; i < to; i++) buf[i] = val;
    }
}
