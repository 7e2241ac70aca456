package com.dorvevel.engine.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** The settings screen in the stand-in client, opened by each route and used as a player does, at 854x480. */
class SettingsScreenRunTest {

    @Test
    void eachRouteOpensItAndEveryKindOfChangeIsSaved() throws Exception {
        String log = StandInRun.run("settings-screen", "{\"terrainBatching\":true}", String.join("\n",
                "click 20 464",                 // title-screen button
                "status",
                "click 130 131",                // Render tab: Direct Buffer Pipeline on
                "scroll 400 300 -2", "click 130 131",               // wheel 2 rows: Terrain Batching off
                "click 771 440", "click 130 389",                   // scrollbar track: Dual Batch Terrain on
                "click 771 300", "drag 771 100 0 -200", "release 771 100",
                "click 130 157",                // thumb dragged to the top: Render Layer Batching on
                "png render.png",
                "click 660 22",                 // profile badge: BALANCED -> ULTRA
                "click 195 57", "click 725 287", "type 5000", "key 257",  // Entity tab, typed 5000 -> 2048
                "click 748 287",                // plus stays at 2048
                "click 349 57", "click 400 81", "type reducer", "click 130 131",  // Perf tab, search
                "click 272 57", "click 748 131", "click 130 417",   // MC Settings: Render Distance +, Smooth Lighting
                "click 385 463",                // Save
                "status",
                "screen options", "png options.png", "click 300 138",  // the Options screen's video button
                "status", "key 256", "status",
                "join", "key 82", "ticks 1",    // R key
                "status", "key 256", "status",
                "key 256", "click 20 468",      // pause-menu button
                "status",
                "click 130 131",                // Direct Buffer Pipeline off, then a resize and Cancel
                "resize 900 500", "click 490 483",
                "status", "quit", ""));
        List<String> screens = log.lines().filter(l -> l.startsWith("status screen="))
                .map(l -> l.substring(14, l.indexOf(' ', 14))).toList();
        assertEquals(List.of("DorvevelEngineOptimizationScreen", "class_442", "DorvevelEngineOptimizationScreen",
                "class_429", "DorvevelEngineOptimizationScreen", "none", "DorvevelEngineOptimizationScreen",
                "class_433"), screens, log);
        assertEquals(0xFF00C8D4, ImageIO.read(Path.of("settings-screen", "render.png").toFile()).getRGB(400, 43));
        // The replacing button keeps the label "Video Settings...": 17 characters of 6 px centred
        // in the 150 px button at x 272 start at x 296.
        BufferedImage video = ImageIO.read(Path.of("settings-screen", "options.png").toFile());
        int left = 422;
        for (int x = 272; x < 422; x++)
            for (int y = 129; y < 147; y++) if ((video.getRGB(x, y) >> 16 & 0xFF) > 0xA0) left = Math.min(left, x);
        assertTrue(left >= 296 && left < 300, "text starts at x " + left);

        JsonObject cfg = new Gson().fromJson(Files.readString(Path.of("settings-screen", "config", "cloudeengine.json")), JsonObject.class);
        for (String on : List.of("directBufferPipeline", "renderLayerBatching", "dualBatchTerrain", "particleReducer"))
            assertTrue(cfg.get(on).getAsBoolean(), on);
        assertEquals(false, cfg.get("terrainBatching").getAsBoolean());
        assertEquals("ULTRA", cfg.get("hardwareProfile").getAsString());
        assertEquals(2048, cfg.get("entityRenderCullDistance").getAsInt());
        List<String> options = Files.readAllLines(Path.of("settings-screen", "options.txt"));
        assertTrue(options.contains("renderDistance:13") && options.contains("ao:false"), options.toString());
    }
}
