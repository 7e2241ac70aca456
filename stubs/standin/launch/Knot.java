// Stand-in for the Fabric launcher (not Fabric Loader): reads the mod's fabric.mod.json, boots the
// real Mixin library with the mod's mixin config, and starts the stand-in client in a class loader
// that passes every game and mod class through the mixin transformer.
package standin.launch;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Knot {
    private Knot() {}

    /** The mod's entrypoints by kind, its id and its mixin configs, from fabric.mod.json. */
    public record ModInfo(String id, List<String> preLaunch, List<String> main, List<String> client, List<String> mixins) {}

    public static ModInfo readMod() throws Exception {
        try (var in = Knot.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("no fabric.mod.json on the class path");
            JsonObject json = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            JsonObject ep = json.getAsJsonObject("entrypoints");
            return new ModInfo(json.get("id").getAsString(), names(ep, "preLaunch"), names(ep, "main"),
                    names(ep, "client"), names(json, "mixins"));
        }
    }

    private static List<String> names(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o != null && o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    /** Boots Mixin and returns the game class loader that applies it. */
    public static GameClassLoader boot(ModInfo mod) throws Exception {
        System.setProperty("mixin.service", MixinServiceStandIn.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mod.mixins()) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        GameClassLoader loader = new GameClassLoader(Knot.class.getClassLoader(),
                MixinServiceStandIn.factory.createTransformer());
        MixinServiceStandIn.gameLoader = loader;
        return loader;
    }

    public static void main(String[] args) throws Exception {
        ModInfo mod = readMod();
        GameClassLoader loader = boot(mod);
        Thread.currentThread().setContextClassLoader(loader);
        Class<?> client = Class.forName("standin.client.ClientMain", true, loader);
        client.getMethod("run", String.class, List.class, List.class, List.class, String[].class)
                .invoke(null, mod.id(), mod.preLaunch(), mod.main(), mod.client(), args);
    }
}
