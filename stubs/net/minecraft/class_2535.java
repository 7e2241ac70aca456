// Stand-in for Minecraft's ClientConnection (intermediary class_2535): the netty handler of the
// game connection. It keeps its channel when it becomes active, cuts the byte stream into packet
// lines, hands each packet to the packet listener, and tells of a disconnection.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import java.nio.charset.StandardCharsets;

public class class_2535 extends ChannelInboundHandlerAdapter {
    private Channel field_11651;
    private final StringBuilder pending = new StringBuilder();
    public volatile class_634 listener;
    public volatile boolean disconnected;

    public class_2535(class_634 listener) { this.listener = listener; }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        field_11651 = ctx.channel();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf buf = (ByteBuf) msg;
        pending.append(buf.toString(StandardCharsets.UTF_8));
        buf.release();
        int nl;
        while ((nl = pending.indexOf("\n")) >= 0) {
            String line = pending.substring(0, nl);
            pending.delete(0, nl + 1);
            if (!line.isBlank()) channelRead0(ctx, line);
        }
    }

    /** One packet. */
    protected void channelRead0(ChannelHandlerContext ctx, String packet) { listener.handle(packet); }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) { handleDisconnection(); }

    public Channel channel() { return field_11651; }

    public void handleDisconnection() { disconnected = true; }
}
