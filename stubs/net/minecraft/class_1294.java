// Stand-in for Minecraft's StatusEffects (intermediary class_1294): the effects the mod asks about.
package net.minecraft;

public final class class_1294 {
    public static final class_1294 field_5925 = new class_1294(); // NIGHT_VISION
    public static final class_1294 field_5927 = new class_1294(); // CONDUIT_POWER

    private class_1294() {}
}
