// Stand-in for Minecraft's ClientWorld (intermediary class_638): entities, block entities, the
// game time (one a tick) and time of day, the dimension, a flat height map, and block rerenders.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    public final List<class_1297> entities = new ArrayList<>();
    public long time, timeOfDay;
    public class_2874 dimension = new class_2874(true, 0.0f);
    public int surfaceY = 64;
    public int rerenders;

    public long method_8510() { return time; }
    public long method_8532() { return timeOfDay; }
    public class_2874 method_8597() { return dimension; }
    public int method_8624(class_2902.class_2903 type, int x, int z) { return surfaceY; }

    public void scheduleBlockRerenderIfNeeded(class_2338 pos, class_2680 old, class_2680 updated) {
        if (old != updated) rerenders++;
    }
}
