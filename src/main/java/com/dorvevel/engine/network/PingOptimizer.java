package com.dorvevel.engine.network;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PingOptimizer — client-side network tuning through JVM properties.
 *
 * Strategy (JVM-level properties only, no OS-level changes):
 * 1. Prefer IPv4 over IPv6.
 * 2. Set a short DNS cache TTL.
 * 3. Set datagram socket and socket timeout hints.
 * 4. Enable HTTP keep-alive.
 * 5. Log all applied settings.
 *
 * Runs at most once; a SecurityException on any setting is logged and skipped.
 */
public final class PingOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/ping");
    private static boolean applied = false;

    private PingOptimizer() {}

    public static void apply() {
        // Checked before the config flag. A call made while pingOptimizer is false leaves applied
        // unset, so a later call can still apply the settings.
        if (applied) return;
        if (!DorvevelEngineConfig.get().pingOptimizer) {
            LOGGER.info("[DorvevelEngine/Ping] pingOptimizer=false — skipped.");
            return;
        }
        // Set before any property is written, so a run that fails partway is never retried.
        applied = true;
        // Counts groups, not single properties, with a maximum of 5 to match the final log line.
        // If the second property of a group throws, the first one stays set and the group is not
        // counted.
        int fixed = 0;

        // 1. Prefer IPv4 stack and addresses
        try {
            // The JDK reads these when its networking classes initialise. They only take effect if
            // no socket or address lookup has happened yet.
            System.setProperty("java.net.preferIPv4Stack",      "true");
            System.setProperty("java.net.preferIPv4Addresses",  "true");
            LOGGER.info("[DorvevelEngine/Ping] IPv4 forced.");
            fixed++;
        } catch (SecurityException e) {
            LOGGER.debug("[DorvevelEngine/Ping] IPv4 property denied: {}", e.getMessage());
        }

        // 2. DNS cache TTL — 30s positive, 5s negative
        try {
            // These are Security properties, not system properties. Values are seconds, given as
            // strings.
            java.security.Security.setProperty("networkaddress.cache.ttl",          "30");
            java.security.Security.setProperty("networkaddress.cache.negative.ttl",  "5");
            LOGGER.info("[DorvevelEngine/Ping] DNS cache: 30s hit / 5s miss.");
            fixed++;
        } catch (SecurityException e) {
            LOGGER.debug("[DorvevelEngine/Ping] DNS cache property denied: {}", e.getMessage());
        }

        // 3. DatagramSocket pool hint
        try {
            System.setProperty("sun.net.maxDatagramSockets", "512");
            fixed++;
        } catch (SecurityException e) {
            LOGGER.debug("[DorvevelEngine/Ping] DatagramSocket pool: {}", e.getMessage());
        }

        // 4. Default socket timeout hint
        try {
            // "0" means no timeout for clients that honour this property.
            System.setProperty("sun.net.client.defaultSoTimeout", "0");
            fixed++;
        } catch (SecurityException e) {
            LOGGER.debug("[DorvevelEngine/Ping] SO_LINGER property: {}", e.getMessage());
        }

        // 5. HTTP keep-alive defaults
        try {
            System.setProperty("http.keepAlive",       "true");
            System.setProperty("http.maxConnections",  "20");
            fixed++;
        } catch (SecurityException e) {
            LOGGER.debug("[DorvevelEngine/Ping] HTTP keep-alive: {}", e.getMessage());
        }

        LOGGER.info("[DorvevelEngine/Ping] Applied {}/5 network optimizations.", fixed);
    }

    public static boolean isApplied() { return applied; }
}
