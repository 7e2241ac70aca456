package com.dorvevel.engine.mdi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15C;

import com.dorvevel.engine.GlChild;

/**
 * PersistentBuffer on a real GL context: an upload larger than the 8-byte store reallocates it,
 * and uploadRange (which nothing calls yet) overwrites one int at byte 8.
 */
class PersistentBufferTest {

    @Test
    void uploadGrowsTheStoreAndUploadRangePatchesIt() throws Exception {
        assertEquals("cap=16 data=[1, 2, 9, 4]", GlChild.run(PersistentBufferTest.class, Map.of()));
    }

    public static void main(String[] args) {
        GlChild.context();
        PersistentBuffer buf = new PersistentBuffer(8, GL15C.GL_ARRAY_BUFFER, GL15C.GL_STREAM_DRAW);
        ByteBuffer all = BufferUtils.createByteBuffer(16);
        all.asIntBuffer().put(new int[] {1, 2, 3, 4});
        buf.upload(all);
        ByteBuffer one = BufferUtils.createByteBuffer(4);
        one.asIntBuffer().put(9);
        buf.uploadRange(one, 8);
        int[] data = new int[4];
        buf.bind();
        GL15C.glGetBufferSubData(GL15C.GL_ARRAY_BUFFER, 0L, data);
        System.out.println("cap=" + buf.gpuCapacity() + " data=" + Arrays.toString(data));
        buf.close();
    }
}
