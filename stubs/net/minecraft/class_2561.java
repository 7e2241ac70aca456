// Stand-in for Minecraft's Text (intermediary class_2561): a literal string, or a translation key
// looked up in the loaded language files (the key itself when none has it).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_2561 {
    /** Translations loaded by the host from assets/<namespace>/lang/en_us.json. */
    public static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();
    private final String key;
    private final boolean translatable;

    private class_2561(String key, boolean translatable) {
        this.key = key;
        this.translatable = translatable;
    }

    public static class_2561 method_43470(String literal) { return new class_2561(literal, false); }

    public static class_2561 method_43471(String key) { return new class_2561(key, true); }

    public static class_2561 method_43473() { return new class_2561("", false); }

    public String getString() { return translatable ? LANGUAGE.getOrDefault(key, key) : key; }

    @Override
    public String toString() { return getString(); }
}
