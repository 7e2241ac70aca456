// Part of the stand-in launcher: the game's class loader. Game and mod classes are read from the
// class path and passed through the mixin transformer before they are defined; libraries and the
// launcher itself come from the parent.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.", "org.slf4j.", "org.lwjgl.", "org.joml.", "it.unimi.", "io.netty.", "com.google.", "standin.launch."};
    private final IMixinTransformer transformer;

    static { registerAsParallelCapable(); }

    GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.transformer = transformer;
    }

    static boolean parentFirst(String name) {
        for (String p : PARENT_FIRST) if (name.startsWith(p)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = readClass(getParent(), name);
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = transformer.transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    static byte[] readClass(ClassLoader from, String name) {
        try (InputStream in = from.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
