// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the local player, with a
// view direction and status effects.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class class_746 extends class_1657 {
    private final UUID uuid;
    public float yaw, pitch;
    public final Set<class_1294> effects = new HashSet<>();

    public class_746(UUID uuid) { this.uuid = uuid; }

    public double method_23320() { return method_23318() + 1.62; }
    public float method_36454() { return yaw; }
    public class_243 method_33571() { return new class_243(method_23317(), method_23320(), method_23321()); }
    public UUID method_5667() { return uuid; }
    public boolean method_6059(class_1294 effect) { return effects.contains(effect); }
}
