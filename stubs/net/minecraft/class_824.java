// Stand-in for Minecraft's BlockEntityRenderDispatcher (intermediary class_824): draws a block
// entity when the camera is within its renderer's render distance, as the game does.
package net.minecraft;

public class class_824 {
    public final class_827<class_2586> renderer = new class_827<>() {};
    public int rendered;

    public <E extends class_2586> void render(E blockEntity, float tickDelta, class_4587 matrices, class_4597 consumers) {
        class_243 cam = class_310.method_1551().field_1773.method_19418().method_19326();
        class_2338 p = blockEntity.method_11016();
        double dx = p.method_10263() + 0.5 - cam.field_1352, dy = p.method_10264() + 0.5 - cam.field_1351,
               dz = p.method_10260() + 0.5 - cam.field_1350;
        double d = renderer.getRenderDistance();
        if (dx * dx + dy * dy + dz * dz < d * d) rendered++;
    }
}
