package com.dorvevel.engine.mixin.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The block-entity distance cull and the chest/sign/banner radius cull in the stand-in world. */
class BlockEntityCullingTest {

    @Test
    void chestsSignsAndBannersGoPastTheRadiusOthersPastTheDistance() throws Exception {
        String log = StandInRun.run("be-culling", "{\"blockEntityRenderCulling\": true, \"blockEntityCullDistance\": 44, \"blockEntityCullingRadius\": 32}",
                "join\nserver blockentity other 0 64 -30\n"
                + "server blockentity other 0 64 46\nrun 3\nstatus\nframes 2\nstatus\nquit\n");
        // Drawn: the chest 5 blocks away and the other block entity at 30. The sign at 40 is past
        // the radius, the other one at 46 past the distance; the rest are past both.
        Matcher m = Pattern.compile("blockEntitiesDrawn=(\\d+)").matcher(log);
        assertTrue(m.find(), log);
        int first = Integer.parseInt(m.group(1));
        assertTrue(m.find(), log);
        assertEquals(4, Integer.parseInt(m.group(1)) - first, log);
    }
}
