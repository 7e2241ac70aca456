// Stand-in for Minecraft's World (intermediary class_1937): ticks its block entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1937 implements class_1920 {
    public final List<class_2586> blockEntities = new ArrayList<>();
    public int blockEntityTicks;

    public void tickBlockEntities() { blockEntityTicks += blockEntities.size(); }
}
