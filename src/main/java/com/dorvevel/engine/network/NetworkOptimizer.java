package com.dorvevel.engine.network;

import com.dorvevel.engine.config.DorvevelEngineConfig;

import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.socket.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP network optimizer.
 * Applies TCP_NODELAY and write buffer watermarks to reduce perceived latency.
 * Failures are logged at debug level and otherwise ignored.
 */
public final class NetworkOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudeengine/network");

    // Write buffer watermarks: low=64KB, high=256KB
    private static final WriteBufferWaterMark WATERMARK =
        new WriteBufferWaterMark(64 * 1024, 256 * 1024);

    private NetworkOptimizer() {}

    /**
     * Apply performance-oriented channel options to the given Netty channel.
     *
     * @param ch The Netty Channel of the connection
     */
    public static void configureChannel(Channel ch) {
        DorvevelEngineConfig cfg = DorvevelEngineConfig.get();

        if (cfg.tcpNoDelay) {
            // TCP_NODELAY is only attempted on SocketChannel instances; other channel types are
            // left untouched.
            if (ch instanceof SocketChannel) {
                try {
                    ch.config().setOption(ChannelOption.TCP_NODELAY, true);
                    LOGGER.debug("[DorvevelEngine] TCP_NODELAY enabled on {}", ch.remoteAddress());
                } catch (Exception e) {
                    LOGGER.debug("[DorvevelEngine] TCP_NODELAY skipped: {}", e.getMessage());
                }
            }
        }

        // Applied to any channel type. Once more than 256 KB of outbound bytes are pending, Netty
        // reports the channel unwritable until the backlog drops below 64 KB.
        if (cfg.writeBufferWatermarks) {
            // Failures are only logged at debug level, so channel setup always continues.
            try {
                ch.config().setWriteBufferWaterMark(WATERMARK);
                LOGGER.debug("[DorvevelEngine] Write watermarks set");
            } catch (Exception e) {
                LOGGER.debug("[DorvevelEngine] Watermarks skipped: {}", e.getMessage());
            }
        }
    }
}
