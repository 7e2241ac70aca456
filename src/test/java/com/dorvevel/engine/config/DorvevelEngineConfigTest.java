package com.dorvevel.engine.config;

import static org.junit.jupiter.api.Assertions.*;

import com.dorvevel.engine.StandInRun;
import com.dorvevel.engine.config.DorvevelEngineConfig.GraphicsApi;
import com.dorvevel.engine.config.DorvevelEngineConfig.HardwareProfile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DorvevelEngineConfigTest {

    private static final Path DIR  = FabricLoader.getInstance().getConfigDir();
    private static final Path FILE = DIR.resolve("cloudeengine.json");
    /**
     * Read from a fresh instance so the assertions follow whatever default the config class
     * declares.
     */
    private static final int  DEFAULT_PARTICLES = new DorvevelEngineConfig().particleMaxCount;

    /**
     * Taken once per test; the tests assert that load and set keep returning this same object.
     */
    private final DorvevelEngineConfig live = DorvevelEngineConfig.get();
    private boolean dirExisted;

    @BeforeEach
    void setUp() throws Exception {
        // Remembered so teardown removes the config directory only when a test created it.
        dirExisted = Files.isDirectory(DIR);
        Files.deleteIfExists(FILE);
        // newlyCreated is static and stays set for the session, so one test's first load would
        // otherwise leak into the next.
        setNewlyCreated(false);
    }

    @AfterEach
    void tearDown() throws Exception {
        // set copies values into the live instance, as the copy test shows, so this restores
        // defaults without replacing the object.
        DorvevelEngineConfig.set(new DorvevelEngineConfig());
        Files.deleteIfExists(FILE);
        if (!dirExisted) Files.deleteIfExists(DIR);
        setNewlyCreated(false);
    }

    @Test
    void savedValuesAreReadBackIntoTheSameInstance() {
        live.particleMaxCount = 123;
        live.graphicsApi = GraphicsApi.OPENGL;
        DorvevelEngineConfig.save();
        live.particleMaxCount = 7;
        live.graphicsApi = GraphicsApi.VULKAN;

        DorvevelEngineConfig.load();

        assertTrue(Files.exists(FILE));
        assertSame(live, DorvevelEngineConfig.get());
        assertEquals(123, live.particleMaxCount);
        assertEquals(GraphicsApi.OPENGL, live.graphicsApi);
    }

    @ParameterizedTest
    @ValueSource(strings = {
        "{ \"particleMaxCount\": 99,",                             // malformed
        "",                                                        // empty
        "{ \"particleMaxCount\": 99, \"graphicsApi\": \"METAL\" }"  // unknown enum name
    })
    void brokenFileGivesDefaultsAndWarns(String content) throws Exception {
        Files.createDirectories(DIR);
        Files.writeString(FILE, content);
        // A non-default value shows whether load really reset the fields.
        live.particleMaxCount = 11;

        String log = captureLog(() -> assertDoesNotThrow(DorvevelEngineConfig::load));

        assertEquals(DEFAULT_PARTICLES, live.particleMaxCount);
        assertTrue(log.contains("WARN"), log);
    }

    @Test
    void unwritableFileIsLoggedNotThrown() throws Exception {
        // A directory where the file should be makes both writing and reading fail.
        Files.createDirectories(FILE);
        try {
            String log = captureLog(() -> {
                assertDoesNotThrow(DorvevelEngineConfig::save);
                assertDoesNotThrow(DorvevelEngineConfig::load);
            });
            // split with limit -1 keeps a trailing empty piece, so pieces minus one is the WARN
            // count: one from the failed save and one from the failed load.
            assertEquals(2, log.split("WARN", -1).length - 1, log);
        } finally {
            Files.delete(FILE);
        }
    }

    @Test
    void copyIsIndependentAndSetRestoresIntoTheLiveInstance() {
        live.particleMaxCount = 321;
        DorvevelEngineConfig snapshot = DorvevelEngineConfig.copy(live);
        assertNotSame(live, snapshot);
        assertEquals(321, snapshot.particleMaxCount);

        // Changing the live field afterwards must not reach the snapshot.
        live.particleMaxCount = 1;
        assertEquals(321, snapshot.particleMaxCount);

        DorvevelEngineConfig.set(snapshot);
        assertSame(live, DorvevelEngineConfig.get());
        assertEquals(321, live.particleMaxCount);
    }

    @Test
    void applyProfileSetsAndSaves() {
        DorvevelEngineConfig.applyProfile(HardwareProfile.ULTRA);
        assertEquals(HardwareProfile.ULTRA, live.hardwareProfile);

        // Reloading after a local change shows that applyProfile also wrote the file.
        live.hardwareProfile = HardwareProfile.LIT;
        DorvevelEngineConfig.load();
        assertEquals(HardwareProfile.ULTRA, live.hardwareProfile);
    }

    @Test
    void newlyCreatedOnlyWhenNoFileAndStaysSetForTheSession() throws Exception {
        // With a file present, load does not mark the config as new.
        DorvevelEngineConfig.save();
        DorvevelEngineConfig.load();
        assertFalse(DorvevelEngineConfig.wasNewlyCreated());

        live.particleMaxCount = 5;
        // Without a file, load falls back to defaults, marks the config new and writes a fresh
        // file.
        Files.delete(FILE);
        DorvevelEngineConfig.load();
        assertTrue(DorvevelEngineConfig.wasNewlyCreated());
        assertTrue(Files.exists(FILE));
        assertEquals(DEFAULT_PARTICLES, live.particleMaxCount);

        // A second load now finds the file, yet the flag stays set.
        DorvevelEngineConfig.load();
        assertTrue(DorvevelEngineConfig.wasNewlyCreated());
    }

    @Test
    void aSettingChangedInTheClientSurvivesItsRestart() throws Exception {
        Path file = Path.of("restart", "config", "cloudeengine.json");
        Files.deleteIfExists(file);
        // In a world, R opens the settings; the first row's switch is "Direct Buffer Pipeline".
        StandInRun.run("restart", "join\nkey 82\nrun 1\nclick 730 131\nquit\n");
        assertTrue(Files.readString(file).contains("\"directBufferPipeline\": true"));
        // The second run loads the file and writes its live values back at stop.
        StandInRun.run("restart", "quit\n");
        assertTrue(Files.readString(file).contains("\"directBufferPipeline\": true"));
    }

    @Test
    void tierValuesDoNotOverwriteAnExistingFileAtStart() throws Exception {
        Path dir = StandInRun.config("tier-restart", "{\"aggressiveFpsPush\": false, \"fastMath\": false}");
        String log = StandInRun.run(dir.getParent(), "quit\n");
        String saved = Files.readString(dir.resolve("cloudeengine.json"));
        assertTrue(saved.contains("\"aggressiveFpsPush\": false") && saved.contains("\"fastMath\": false"), saved);
        // No "FPS cap →" line shows that start left the existing file's values alone.
        assertFalse(log.contains("FPS cap →"), log);
    }

    private static void setNewlyCreated(boolean value) throws Exception {
        // The flag is private, so reflection sets it; null is the receiver because the field is
        // static.
        Field f = DorvevelEngineConfig.class.getDeclaredField("newlyCreated");
        f.setAccessible(true);
        f.setBoolean(null, value);
    }

    private static String captureLog(Runnable r) {
        // System.out is swapped only for the run and put back in finally, so a failing assertion
        // inside still leaves output going to the console.
        PrintStream old = System.out; // the log goes to standard output (simplelogger.properties)
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }
}
