// Stand-in for Minecraft's EntityRenderDispatcher (intermediary class_898): fills an entity's
// render state and hands it to the entity renderer.
package net.minecraft;

public class class_898 {
    public final class_897<class_1297, class_10017> renderer = new class_897<>();

    public void render(class_1297 entity, double x, double y, double z, float tickDelta,
                       class_4587 matrices, class_4597 consumers, int light) {
        class_10017 state = new class_10017();
        state.x = x; state.y = y; state.z = z;
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        renderer.render(state, matrices, consumers, light);
        matrices.method_22909();
    }
}
