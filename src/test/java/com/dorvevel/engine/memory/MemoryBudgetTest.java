/*
 * main runs in a child JVM started through GlChild.output, with JAVA_TOOL_OPTIONS capping the heap
 * at 48 MB under the serial collector so the fill loop reaches the limit quickly. The test expects
 * the HEAP EMERGENCY log line and a printed line showing the emergency flag set and the light
 * queue emptied.
 */
package com.dorvevel.engine.memory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.GlChild;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MemoryBudgetTest {

    /** In a JVM with a small heap: one pending light update, the heap filled past 85 %, one budget check. */
    public static void main(String[] args) {
        LightingBatcher.enqueue(42L);
        MemoryMXBean mx = ManagementFactory.getMemoryMXBean();
        List<long[]> hog = new ArrayList<>();
        while (mx.getHeapMemoryUsage().getUsed() < 0.87 * mx.getHeapMemoryUsage().getMax()) hog.add(new long[8192]);
        // Filling to 87 % of max leaves a margin above the 85 % mark the test name gives.
        MemoryBudgetManager.tick();
        // Printing hog.size() after the tick keeps the list reachable until then, so the filled
        // heap cannot be collected before the check.
        System.out.println("emergency=" + MemoryBudgetManager.isInEmergency()
                + " lightPending=" + LightingBatcher.getPendingCount() + " held=" + hog.size());
    }

    @Test
    void aHeapAbove85PercentIsAnEmergencyThatFlushesTheLightingBatcher() throws Exception {
        String out = GlChild.output(MemoryBudgetTest.class, Map.of("JAVA_TOOL_OPTIONS", "-Xmx48m -XX:+UseSerialGC"));
        assertTrue(out.contains("HEAP EMERGENCY") && out.contains("emergency=true lightPending=0 "), out);
    }
}
