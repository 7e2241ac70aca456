package com.dorvevel.engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DorvevelEnginePreLaunch — runs as a Fabric pre-launch entrypoint.
 *
 * Tries to open java.lang.foreign (Project Panama) to the unnamed module at
 * runtime, the same thing --add-opens does from the command line, and to set
 * the internal native access flag.
 *
 * Fallback: if any step fails, we log and continue.
 */
public class DorvevelEnginePreLaunch implements PreLaunchEntrypoint {

    private static final Logger LOG = LoggerFactory.getLogger("cloudeengine/prelaunch");

    @Override
    public void onPreLaunch() {
        LOG.info("[DorvevelEngine/PreLaunch] Initializing JVM flags for Java 21 Panama support...");
        // Both steps run independently. The native-access step runs even if opening
        // java.lang.foreign failed.
        tryOpenForeignAccess();
        trySetNativeAccess();
        LOG.info("[DorvevelEngine/PreLaunch] Pre-launch complete.");
    }

    /**
     * Opens java.lang.foreign to the unnamed module.
     * Equivalent to: --add-opens java.base/java.lang.foreign=ALL-UNNAMED
     *
     * Falls back gracefully if anything fails.
     */
    private static void tryOpenForeignAccess() {
        // Any failure here only logs. setAccessible on a java.base member throws
        // InaccessibleObjectException unless that package is opened to this module, and the
        // generic catch takes it.
        try {
            // Step 1: find the java.base Module object for java.lang.foreign
            Module foreignModule = Class.forName("java.lang.foreign.MemorySegment")
                    .getModule();

            // Step 2: find our unnamed module (represents the entire classpath)
            Module unnamedModule = DorvevelEnginePreLaunch.class.getClassLoader().getUnnamedModule();

            // Step 3: call Module.implAddOpens(pkg, destModule) via reflection
            //   This is the internal JDK method backing --add-opens.
            Method addOpens = Module.class.getDeclaredMethod("implAddOpens",
                    String.class, Module.class);
            addOpens.setAccessible(true);
            addOpens.invoke(foreignModule, "java.lang.foreign", unnamedModule);
            LOG.info("[DorvevelEngine/PreLaunch] ✓ java.lang.foreign opened to unnamed module.");

        } catch (ClassNotFoundException e) {
            LOG.info("[DorvevelEngine/PreLaunch] java.lang.foreign not available on this JVM — heap fallback active.");
        } catch (Exception e) {
            LOG.warn("[DorvevelEngine/PreLaunch] Could not open java.lang.foreign: {} — trying native-access flag instead.", e.getMessage());
        }
    }

    /**
     * Tries to set the internal foreign native access flag, otherwise to open
     * jdk.internal.foreign to the unnamed module. Failures are non-fatal.
     */
    private static void trySetNativeAccess() {
        try {
            // Path 1: jdk.internal.foreign.Utils native access field
            Class<?> utilsClass = Class.forName(
                    "jdk.internal.foreign.Utils",
                    true,
                    ClassLoader.getSystemClassLoader());

            // Try each candidate field name
            String[] candidates = {
                "allowedNativeAccess",
                "nativeAccessAllowed",
                "ALLOW_NATIVE_ACCESS"
            };

            // The first field that exists and can be set wins, and path 2 is then skipped. Only
            // NoSuchFieldException moves to the next name; any other error leaves the loop through
            // the outer catch.
            for (String fieldName : candidates) {
                try {
                    Field f = utilsClass.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    // null target because the candidates are expected to be static fields.
                    f.set(null, true);
                    LOG.info("[DorvevelEngine/PreLaunch] ✓ Native access flag set via {}.{}",
                            utilsClass.getSimpleName(), fieldName);
                    return;
                } catch (NoSuchFieldException ignored) {
                    // try next
                }
            }

        } catch (ClassNotFoundException e) {
            // Class not present — silently ignore
        } catch (Exception e) {
            LOG.debug("[DorvevelEngine/PreLaunch] Native access flag (path 1): {}", e.getMessage());
        }

        // Path 2: try via java.base module's jdk.internal.foreign package
        try {
            // java.base is always in the boot layer, so the null branch only guards the Optional.
            Module jdkInternal = ModuleLayer.boot().findModule("java.base")
                    .orElse(null);
            if (jdkInternal != null) {
                Module unnamed = DorvevelEnginePreLaunch.class.getClassLoader().getUnnamedModule();
                Method addOpens = Module.class.getDeclaredMethod("implAddOpens",
                        String.class, Module.class);
                addOpens.setAccessible(true);
                addOpens.invoke(jdkInternal, "jdk.internal.foreign", unnamed);
                LOG.info("[DorvevelEngine/PreLaunch] ✓ jdk.internal.foreign opened.");
            }
        } catch (Exception e) {
            LOG.debug("[DorvevelEngine/PreLaunch] Native access flag (path 2): {}", e.getMessage());
        }

        // Failures above are non-fatal
        LOG.info("[DorvevelEngine/PreLaunch] Native-access flag setup complete (fallback available if needed).");
    }
}
