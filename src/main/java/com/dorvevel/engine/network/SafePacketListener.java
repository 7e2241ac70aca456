package com.dorvevel.engine.network;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.lang.ref.WeakReference;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SafePacketListener — packet and tick safety guard for DorvevelEngine.
 *
 * Responsibilities:
 * 1. Null-check critical references before counting packets.
 * 2. Track packets per tick and log when the configured limit is exceeded.
 * 3. Hold MC objects through WeakReferences to prevent memory leaks.
 */
public final class SafePacketListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/packet");

    /** Weak reference to the client — prevents retaining MC client after it closes. */
    private static WeakReference<class_310> clientRef = new WeakReference<>(null);

    /** Weak reference to the current world — replaced on reload to avoid stale refs. */
    private static WeakReference<class_638> worldRef = new WeakReference<>(null);

    private static int  packetsThisTick  = 0;
    private static long lastTickMs       = 0L;
    private static int  peakPacketsPerTick = 0;

    private static boolean registered = false;

    private SafePacketListener() {}

    /** Captures a weak reference to the client. Runs only once. */
    public static void register() {
        // A second call keeps the client captured the first time.
        if (registered) return;
        registered = true;
        clientRef = new WeakReference<>(class_310.method_1551());
        LOGGER.info("[DorvevelEngine/Packet] SafePacketListener registered (WeakRef mode).");
    }

    /**
     * Called on each client tick.
     * Resets the per-tick packet counter and validates references are still live.
     */
    public static void onClientTick() {
        // Refresh weak client ref if GC reclaimed old one (safety net)
        class_310 client = clientRef.get();
        // The instance is re-fetched and the rest of this tick is skipped, so the packet counter
        // is not rolled over on this call.
        if (client == null) {
            clientRef = new WeakReference<>(class_310.method_1551());
            return;
        }

        // Guard: skip tick if world is null (disconnected)
        if (client.field_1687 == null) return;

        // Refresh world ref
        class_638 currentWorld = client.field_1687;
        class_638 trackedWorld = worldRef.get();
        // Identity check: any new world object, such as after a dimension change or rejoin,
        // replaces the reference.
        if (trackedWorld != currentWorld) {
            worldRef = new WeakReference<>(currentWorld);
            LOGGER.debug("[DorvevelEngine/Packet] World reference refreshed.");
        }

        // Reset per-tick packet counter
        long now = System.currentTimeMillis();
        // The window is 50 ms of wall-clock time, not one call. If ticks come faster, counts
        // accumulate across calls until 50 ms pass. lastTickMs starts at 0, so the first call
        // always rolls over.
        if (now - lastTickMs >= 50) {
            // Log if packet flood threshold exceeded
            int limit = DorvevelEngineConfig.get().packetRateLimit;
            // A limit of 0 or less turns off the log line only; the peak is still tracked.
            if (limit > 0 && packetsThisTick > limit) {
                LOGGER.debug("[DorvevelEngine/Packet] High packet rate: {}/tick (limit {})", packetsThisTick, limit);
            }
            // The peak is never lowered; no method resets it.
            if (packetsThisTick > peakPacketsPerTick) peakPacketsPerTick = packetsThisTick;
            packetsThisTick = 0;
            lastTickMs = now;
        }
    }

    /**
     * Called for each incoming packet.
     * Counts it only when client and world are non-null.
     */
    public static void onPacketReceived() {
        class_310 client = clientRef.get();
        // Packets that arrive while no world is loaded are not counted.
        if (client == null || client.field_1687 == null) return;
        packetsThisTick++;
    }

    public static int getPacketsThisTick()     { return packetsThisTick; }
    public static int getPeakPacketsPerTick()  { return peakPacketsPerTick; }
}
