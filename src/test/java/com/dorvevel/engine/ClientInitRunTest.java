package com.dorvevel.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Client init's one-shot steps and the post-start tuning, on a first run that GpuTier takes for mobile. */
class ClientInitRunTest {

    @Test
    void aFirstMobileRunTurnsAmbientOcclusionOffAndClampsMipmaps() throws Exception {
        Path dir = Path.of("client-init-mobile").toAbsolutePath();
        // Removing the saved config makes this a first run even when the directory is left over
        // from an earlier test run.
        Files.deleteIfExists(dir.resolve("config/cloudeengine.json"));
        Files.createDirectories(dir);
        String log = StandInRun.run(dir, "quit\n", "-Dpojav_launcher=true");
        assertTrue(log.contains("Pre-launch complete.") && log.contains("GPU tier: MOBILE")
                && log.contains("Render thread priority → 8") && log.contains("FastMath LUT: 8192 entries"), log);
        String options = Files.readString(dir.resolve("options.txt"));
        assertTrue(options.contains("ao:false") && options.contains("mipmapLevels:2"), options);
    }
}
