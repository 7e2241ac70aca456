// Part of the stand-in host: a stand-in game server on 127.0.0.1 (not a Minecraft server). It
// sends a small world as packet lines to each client that connects, and any line the host pushes.
package standin.client;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Set<Channel> clients = ConcurrentHashMap.newKeySet();
    private final Channel server;
    private final boolean optOut;

    public StandInServer(boolean optOut) throws InterruptedException {
        this.optOut = optOut;
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelActive(ChannelHandlerContext ctx) {
                                clients.add(ctx.channel());
                                world().forEach(l -> send(ctx.channel(), l));
                            }
                        });
                    }
                }).bind("127.0.0.1", 0).sync().channel();
    }

    public int port() { return ((InetSocketAddress) server.localAddress()).getPort(); }

    /** The world every client gets: the player, 5×5 chunks with light, entities, block entities. */
    private List<String> world() {
        List<String> w = new ArrayList<>(List.of("player 0 64 0 0", "latency 40", "time 6000"));
        w.addAll(List.of(
                "entity hostile 2 64 10", "entity hostile 2.5 64 10.5", "entity hostile 3 64 10", // a stack of one kind
                "entity animal -6 64 12", "entity player 4 64 20", "entity crystal 0 70 30",
                "entity item 1 64 8", "entity xp -1 64 8",                                    // near: drawn
                "entity item 0 64 60", "entity xp 0 64 -70",                                  // past their fixed range
                "entity hostile 0 64 300", "entity animal 400 64 0",                          // past the cull distance
                "blockentity chest 1 64 5", "blockentity sign 0 64 40", "blockentity banner 0 64 -50",
                "blockentity chest 0 64 100", "blockentity sign 120 64 0"));
        if (optOut) w.add("payload cloudeengine:optout");
        // Chunks and light come last: once the client has applied all 25 light packets, it has
        // applied everything before them (the client waits for that on join).
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) { w.add("chunk " + x + " " + z); w.add("light " + x + " " + z); }
        return w;
    }

    public void push(String line) { clients.forEach(c -> send(c, line)); }

    private static void send(Channel c, String line) {
        c.writeAndFlush(Unpooled.copiedBuffer(line + "\n", StandardCharsets.UTF_8));
    }

    public void stop() {
        server.close().syncUninterruptibly();
        group.shutdownGracefully().syncUninterruptibly();
    }
}
