// Stand-in for Minecraft's GameRenderer (intermediary class_757): owns the camera and renders the
// world each frame (here: lets the world renderer pick the chunks the frustum sees and hands each
// entity and block entity to its dispatcher).
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();
    public final class_898 entityDispatcher = new class_898();
    public final class_824 blockEntityDispatcher = new class_824();

    public class_4184 method_19418() { return camera; }

    public void renderWorld(class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        class_638 world = mc == null ? null : mc.field_1687;
        if (world == null) return;
        float delta = tickCounter.method_60637(true);
        class_243 cam = camera.method_19326();
        class_4587 matrices = new class_4587();
        mc.field_1769.method_34810(new class_4604());
        for (class_1297 e : world.entities) {
            entityDispatcher.render(e, e.method_23317() - cam.field_1352, e.method_23318() - cam.field_1351,
                    e.method_23321() - cam.field_1350, delta, matrices, null, 0xF000F0);
        }
        for (class_2586 be : world.blockEntities) blockEntityDispatcher.render(be, delta, matrices, null);
    }
}
