package com.dorvevel.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in client, as the README's start command does, on a script of commands. */
public final class StandInRun {
    private StandInRun() {}

    /** Runs the script in a fresh game directory and returns what the client printed. */
    public static String run(String name, String script) throws Exception {
        Path gameDir = Files.createDirectories(Path.of(name).toAbsolutePath());
        return run(gameDir, script);
    }

    /** Makes the game directory NAME with config/cloudeengine.json holding the JSON; returns its config folder. */
    public static Path config(String name, String json) throws Exception {
        Path dir = Files.createDirectories(Path.of(name, "config").toAbsolutePath());
        Files.writeString(dir.resolve("cloudeengine.json"), json);
        return dir;
    }

    /** Runs the script, with JVM options, in the game directory NAME whose config/cloudeengine.json holds the JSON. */
    public static String run(String name, String config, String script, String... jvmOptions) throws Exception {
        return run(config(name, config).getParent(), script, jvmOptions);
    }

    /** Runs the script in the given game directory, with JVM options (such as -Dstandin.noApi=true). */
    public static String run(Path gameDir, String script, String... jvmOptions) throws Exception {
        Path out = gameDir.resolve("client.log");
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(List.of(jvmOptions));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.launch.Knot"));
        Process p = new ProcessBuilder(cmd)
                .directory(gameDir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        p.getOutputStream().write(script.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the client did not stop");
        String log = Files.readString(out);
        assertEquals(0, p.exitValue(), log);
        return log;
    }
}
