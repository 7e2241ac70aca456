package com.dorvevel.engine.culling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Entity culling in the stand-in world, the camera at (0, 65.6, 0) looking along +z. */
class EntityCullingTest {

    @Test
    void frustumAndRenderDistanceDropTheEntitiesOutsideThem() throws Exception {
        String log = StandInRun.run("entity-culling", "{\"frustumCulling\": true, \"distanceCulling\": true}",
                "join\nrun 1\nstatus\nrun 2\nstatus\nquit\n");
        // 12 entities: the XP orb at z -70 is behind, the animal at x 400 beside the view and past
        // 12 chunks, the hostile at z 300 past 12 chunks; 9 are drawn in each frame after the first.
        assertEquals(18, drawnBetweenTheStatuses(log), log);
    }

    @Test
    void aDroppedItemPastHalfTheCullDistanceIsDropped() throws Exception {
        String log = StandInRun.run("entity-culling-decorative",
                "{\"entityRenderCulling\": true, \"entityRenderCullDistance\": 32}",
                "join\nserver entity item 0 64 20\nrun 1\nstatus\nrun 2\nstatus\nquit\n");
        // The item 20 blocks ahead is inside its fixed 24-block range but past 16, half of 32; the 8
        // other entities within 32 blocks are drawn in each frame.
        assertEquals(16, drawnBetweenTheStatuses(log), log);
    }

    /** The entities drawn between the log's first two status lines. */
    private static int drawnBetweenTheStatuses(String log) {
        Matcher m = Pattern.compile("entitiesDrawn=(\\d+)").matcher(log);
        assertTrue(m.find(), log);
        int first = Integer.parseInt(m.group(1));
        assertTrue(m.find(), log);
        return Integer.parseInt(m.group(1)) - first;
    }
}
