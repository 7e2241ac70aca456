package com.dorvevel.engine.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorvevel.engine.GlChild;
import com.dorvevel.engine.config.DorvevelEngineConfig;
import com.dorvevel.engine.render.gui.GuiBatchRenderer;
import com.dorvevel.engine.render.texture.BlockTextureArray;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Map;
import net.minecraft.class_2960;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL40C;

/** The GL helpers nothing calls yet, in a child JVM with a GL 3.2 core context. */
class GlHelpersTest {

    @Test
    void textureArrayBindCacheAndGuiBatch() throws Exception {
        // Tiles a, b, a take layers 1, 2, 1; a repeated bind on unit 1 is skipped until the unit is
        // forgotten; a bind on unit 8 does not count as one on unit 0; the GUI quad samples its own
        // red texture, not the green one bound before; an indirect command reads back from a GL
        // buffer as written (count 36, 2 instances, first index 6, base vertex 4, base instance 0).
        assertEquals("1 2 1 2.0 false true false 1 false ff0000ff 36 2 6 4 0",
                GlChild.run(GlHelpersTest.class, Map.of()));
    }

    public static void main(String[] args) {
        GlChild.context();
        BlockTextureArray arr = BlockTextureArray.init(16, 16, 4);
        var tile = BufferUtils.createByteBuffer(16 * 16 * 4);
        String layers = arr.registerTile("a", tile) + " " + arr.registerTile("b", tile) + " " + arr.registerTile("a", tile)
                + " " + VertexPacker.layerForSprite("b");

        DorvevelEngineConfig.get().textureAtlasOptimization = true;
        TextureAtlasOptimizer.init();
        TextureAtlasOptimizer.onActiveTexture(GL13C.GL_TEXTURE1);
        String binds = TextureAtlasOptimizer.shouldSkipBind(7) + " " + TextureAtlasOptimizer.shouldSkipBind(7);
        TextureAtlasOptimizer.invalidateUnit(1);
        binds += " " + TextureAtlasOptimizer.shouldSkipBind(7) + " " + TextureAtlasOptimizer.getSkippedBinds();
        TextureAtlasOptimizer.onActiveTexture(GL13C.GL_TEXTURE8);
        TextureAtlasOptimizer.shouldSkipBind(9);
        TextureAtlasOptimizer.onActiveTexture(GL13C.GL_TEXTURE0);
        binds += " " + TextureAtlasOptimizer.shouldSkipBind(9);

        class_2960 id = class_2960.method_60655("test", "red");
        RenderSystem.TEXTURE_IDS.put(id, texture(0xFF0000FF));
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture(0xFF00FF00));
        GuiBatchRenderer.INSTANCE.enqueueBlit(id, new Matrix4f(), -1, -1, 2, 2, 0, 0, 1, 1, 255, 255, 255, 255, 0);
        GuiBatchRenderer.INSTANCE.flush();
        int[] pixel = new int[1];
        GL11C.glReadPixels(32, 32, 1, 1, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixel);

        InstanceBatchRenderer.initBuffers();
        InstanceBatchRenderer.beginFrame();
        InstanceBatchRenderer.writeIndirectCommand(36, 6, 4, 2);
        var upload = BufferUtils.createByteBuffer(20).put(InstanceBatchRenderer.getIndirectBuffer().duplicate().limit(20)).flip();
        GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, GL15C.glGenBuffers());
        GL15C.glBufferData(GL40C.GL_DRAW_INDIRECT_BUFFER, upload, GL15C.GL_STATIC_DRAW);
        int[] command = new int[5];
        GL15C.glGetBufferSubData(GL40C.GL_DRAW_INDIRECT_BUFFER, 0, command);
        System.out.println(layers + " " + binds + " " + Integer.toHexString(pixel[0]) + " "
                + java.util.Arrays.stream(command).mapToObj(String::valueOf).collect(java.util.stream.Collectors.joining(" ")));
    }

    /** A 1x1 texture of one ABGR colour (RGBA bytes, little-endian). */
    private static int texture(int abgr) {
        int t = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, t);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, 1, 1, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, new int[]{abgr});
        return t;
    }
}
