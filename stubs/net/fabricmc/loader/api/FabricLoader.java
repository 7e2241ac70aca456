// Stand-in for Fabric Loader's FabricLoader (net.fabricmc.loader.api.FabricLoader): not the real
// loader. It answers from the mods the stand-in host really loaded and from the game directory the
// host runs in (the working directory, as the real launcher uses by default).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    /** Mod ids the stand-in host has loaded; the host adds each mod it reads a fabric.mod.json for. */
    public static final Set<String> LOADED_MODS = ConcurrentHashMap.newKeySet();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public boolean isModLoaded(String id) { return LOADED_MODS.contains(id); }

    public Path getGameDir() { return Paths.get("").toAbsolutePath(); }

    public Path getConfigDir() { return getGameDir().resolve("config"); }
}
