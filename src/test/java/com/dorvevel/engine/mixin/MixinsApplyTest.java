/*
 * Boots Mixin through Knot, takes the active transformer, and reads the mod's mixin config and its
 * refmap from the classpath. Each listed mixin class is parsed with ASM, its target resolved, and
 * the target's bytes run through the transformer and parsed again. Every method carrying @Inject
 * is then looked for as a call inside the transformed target. Both the 35 mixins and the 56
 * injectors are pinned, so adding or removing one requires updating the test; failures gather in a
 * sorted set and are reported together.
 */
package com.dorvevel.engine.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import standin.launch.Knot;

/**
 * Boots Mixin as the launcher does and checks that every {@code @Inject} of the mod's mixin config
 * is called from its target's transformed code. Each injector has {@code require = 0}, so a target
 * string that matches nothing would otherwise be skipped without a word.
 */
class MixinsApplyTest {

    @Test
    void everyInjectorIsCalledFromItsTarget() throws Exception {
        Knot.ModInfo mod = Knot.readMod();
        Knot.boot(mod);
        // The active transformer exists only after Knot.boot, so the boot must come first.
        IMixinTransformer transformer = (IMixinTransformer) MixinEnvironment.getCurrentEnvironment().getActiveTransformer();

        JsonObject config;
        try (InputStream in = resource("cloudeengine.mixins.json")) {
            config = new Gson().fromJson(new InputStreamReader(in), JsonObject.class);
        }
        JsonObject refmap;
        try (InputStream in = resource(config.get("refmap").getAsString())) {
            refmap = new Gson().fromJson(new InputStreamReader(in), JsonObject.class).getAsJsonObject("mappings");
        }
        String pkg = config.get("package").getAsString();
        List<String> mixins = new ArrayList<>();
        // Entries under client are relative to the config's package and are joined with a dot to
        // form class names.
        config.getAsJsonArray("client").forEach(e -> mixins.add(pkg + "." + e.getAsString()));
        assertEquals(35, mixins.size());

        Set<String> missing = new TreeSet<>();
        int injectors = 0;
        for (String mixin : mixins) {
            ClassNode node = read(mixin);
            String target = target(node, refmap);
            ClassNode transformed = new ClassNode();
            byte[] raw = null;
            // A target absent from the classpath leaves raw null and transformed empty, so every
            // injector of that mixin is reported as not applied.
            try (InputStream in = resource(target.replace('.', '/') + ".class")) { if (in != null) raw = in.readAllBytes(); }
            if (raw != null) new ClassReader(transformer.transformClassBytes(target, target, raw)).accept(transformed, 0);
            for (MethodNode m : node.methods) {
                if (!annotated(m, "Lorg/spongepowered/asm/mixin/injection/Inject;")) continue;
                injectors++;
                if (!calledFrom(transformed, m.name)) missing.add(mixin + "#" + m.name + " on " + target);
            }
        }
        assertEquals(56, injectors);
        assertTrue(missing.isEmpty(), "not applied: " + missing);
    }

    /**
     * Only calls whose owner is the target class itself count. Matching by suffix accepts a merged
     * handler whose name has gained a prefix, and a caller whose own name ends with the handler
     * name is skipped, so the handler body does not count as its own caller.
     */
    private static boolean calledFrom(ClassNode cls, String handler) {
        for (MethodNode m : cls.methods) {
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(cls.name)
                        && call.name.endsWith(handler) && !m.name.endsWith(handler)) return true;
            }
        }
        return false;
    }

    /** The mixin's target class; a target named by a string goes through the refmap, as Mixin maps it. */
    private static String target(ClassNode mixin, JsonObject refmap) {
        // Only the invisible, class-retained annotations are searched for @Mixin.
        for (AnnotationNode a : mixin.invisibleAnnotations == null ? List.<AnnotationNode>of() : mixin.invisibleAnnotations) {
            if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            // ASM stores annotation values as alternating name and value entries; each value here
            // is a list and only its first element is read.
            for (int i = 0; i < a.values.size(); i += 2) {
                Object v = ((List<?>) a.values.get(i + 1)).get(0);
                if (a.values.get(i).equals("value")) return ((Type) v).getClassName();
                if (a.values.get(i).equals("targets")) {
                    JsonObject own = refmap.getAsJsonObject(mixin.name);
                    // The refmap is keyed by the mixin's internal name; a string with no entry is
                    // used as written, and slashes become dots in both cases.
                    return (own != null && own.has((String) v) ? own.get((String) v).getAsString() : (String) v).replace('/', '.');
                }
            }
        }
        throw new IllegalStateException("no @Mixin target on " + mixin.name);
    }

    /**
     * Both visible and invisible annotation lists are checked, so the match does not depend on the
     * annotation's retention.
     */
    private static boolean annotated(MethodNode m, String desc) {
        return m.visibleAnnotations != null && m.visibleAnnotations.stream().anyMatch(a -> a.desc.equals(desc))
                || m.invisibleAnnotations != null && m.invisibleAnnotations.stream().anyMatch(a -> a.desc.equals(desc));
    }

    private static ClassNode read(String name) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = resource(name.replace('.', '/') + ".class")) { new ClassReader(in).accept(node, 0); }
        return node;
    }

    /**
     * Resources come from the test's class loader, which returns null for a name it cannot find.
     */
    private static InputStream resource(String name) {
        return MixinsApplyTest.class.getClassLoader().getResourceAsStream(name);
    }
}
