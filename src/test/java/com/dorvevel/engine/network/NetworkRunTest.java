package com.dorvevel.engine.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;

import org.junit.jupiter.api.Test;

/** The packet-flood watch, the high-ping adapter and the server opt-out, run in the stand-in client. */
class NetworkRunTest {

    @Test
    void floodIsLoggedAndAPingSpikeDampensThePartialTickUnlessTheServerOptsOut() throws Exception {
        String config = "{\"highPingAdapter\":true,\"packetRateLimit\":10}";
        // Ten ticks of the steady 40 ms ping, so the average the spike is measured against holds them.
        String spike = "ticks 10\nframes 1\nserver latency 900\nframes 30\nticks 2\nstatus\nquit\n";
        String log = StandInRun.run("network", config, "join\n" + spike);
        assertTrue(log.contains("High packet rate:") && log.contains(" partialTick=0.425 "), log);
        log = StandInRun.run("network-optout", config, "join optout\n" + spike);
        assertTrue(log.contains("Server sent opt-out") && log.contains(" partialTick=0.5 "), log);
    }

    @Test
    void aSteadyPingRightAfterJoinIsNoSpike() throws Exception {
        String log = StandInRun.run("network-steady", "{\"highPingAdapter\":true}",
                "join\nserver latency 40\nrun 1\nstatus\nquit\n");
        assertTrue(log.contains(" partialTick=0.5 "), log);
    }
}
