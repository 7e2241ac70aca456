package com.dorvevel.engine.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevel.engine.StandInRun;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The ping optimizer, socket tuning on connect, the chunk and light gate, and the reset on disconnect. */
class SocketRunTest {

    @Test
    void savedSettingsTuneTheConnectionAndLeavingResetsThePingState() throws Exception {
        String config = "{\"pingOptimizer\":true,\"tcpNoDelay\":true,\"writeBufferWatermarks\":true,\"highPingAdapter\":true}";
        String log = StandInRun.run("socket", config, "join\nticks 10\nframes 1\nserver latency 900\n"
                + "server unload 0 0\nserver chunk 0 0\nsleep 200\nticks 2\nstatus\nleave\nstatus\nquit\n");
        List<String> status = log.lines().filter(l -> l.startsWith("status ")).toList();
        assertTrue(log.contains("Applied 5/5 network optimizations.") && status.size() == 2, log);
        // Column 0 0 was unloaded and its block data sent again without light.
        assertTrue(status.get(0).contains(" partialTick=0.425 ") && status.get(0).contains(" gate=25/24 tcpNoDelay=true writeHighWater=262144 "),
                status.get(0));
        assertTrue(status.get(1).contains(" partialTick=0.5 "), status.get(1));
    }
}
