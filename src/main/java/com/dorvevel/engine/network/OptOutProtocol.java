package com.dorvevel.engine.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server opt-out protocol for DorvevelEngine.
 * The server can send this custom play packet to signal that
 * it forbids these optimizations — the client then records the
 * opt-out for the rest of the session.
 *
 * If no packet is received, optimization is ON by default.
 */
public final class OptOutProtocol {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/optout");

    /**
     * Empty marker packet — its reception IS the opt-out signal.
     * No payload needed.
     */
    public record OptOutPayload() implements class_8710 {
        /**
         * Resolves to "cloudeengine:optout"; the server must send its packet under this exact id.
         */
        public static final class_8710.class_9154<OptOutPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("cloudeengine", "optout"));

        /**
         * The record has no fields, so the codec writes nothing and every decode yields this one
         * instance.
         */
        public static final class_9139<class_2540, OptOutPayload> CODEC =
                class_9139.method_56431(new OptOutPayload());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * Set only by the receiver and cleared only by resetSession. Unless resetSession runs on
     * disconnect, an opt-out carries over to the next server.
     */
    private static boolean serverOptedOut = false;

    private OptOutProtocol() {}

    /**
     * Register the receiver on the client.
     */
    public static void register() {
        // Register the payload type so Fabric networking can decode it
        PayloadTypeRegistry.playS2C().register(OptOutPayload.ID, OptOutPayload.CODEC);

        // A global receiver stays active for every server joined later. A repeated packet just
        // sets the flag again.
        ClientPlayNetworking.registerGlobalReceiver(OptOutPayload.ID, (payload, context) -> {
            serverOptedOut = true;
            LOGGER.info("[DorvevelEngine] Server sent opt-out — DorvevelEngine server features disabled for this session.");
        });
    }

    /**
     * Reset state on disconnect.
     */
    public static void resetSession() {
        serverOptedOut = false;
    }

    /**
     * Returns true if the connected server sent the opt-out signal.
     */
    public static boolean isServerOptedOut() {
        return serverOptedOut;
    }
}
