/*
 * Wraps a Netty datagram channel as a small send-and-close UDP service, plus address types and a
 * ByteBuf copy helper. startUdpService binds the channel on a one-thread event loop and hands each
 * received datagram to the caller's handler on that thread. The returned UdpService writes packets
 * through the channel and, when closed, closes the channel and then the event loop.
 */
package lordera.std.tools

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.DatagramPacket
import io.netty.channel.socket.nio.NioDatagramChannel
import java.io.Closeable
import java.util.concurrent.TimeUnit

/**
 * Port 0 asks the system for a free port when binding.
 */
data class HostAndPort(val host: String, val port: Int)

typealias HostPort = HostAndPort

typealias ListenAddress = HostAndPort

/**
 * A bound UDP socket: sends datagrams from the bound port until closed.
 */
interface UdpService : Closeable {
    fun send(packet: DatagramPacket)
}

/**
 * Binds a UDP socket on [listenOn] and calls [handler] on the socket's thread for each datagram; a reply goes
 * out through the handler's context.
 */
fun startUdpService(
    listenOn: HostAndPort,
    handler: (ChannelHandlerContext?, DatagramPacket) -> Unit,
): UdpService {
    // A single thread does all the I/O, so handler calls never overlap.
    val group = NioEventLoopGroup(1)
    val channel = try {
        Bootstrap().group(group)
            .channel(NioDatagramChannel::class.java)
            .handler(object : SimpleChannelInboundHandler<DatagramPacket>() {
                // SimpleChannelInboundHandler releases msg after this returns, so a handler that
                // keeps the data must copy it first.
                override fun channelRead0(ctx: ChannelHandlerContext, msg: DatagramPacket) = handler(ctx, msg)
            })
            .bind(listenOn.host, listenOn.port).sync().channel()
    } catch (e: Exception) {
        // On a failed bind the event loop is shut down at once, so its thread does not linger, and
        // the error is rethrown.
        group.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS)
        throw e
    }
    return object : UdpService {
        override fun send(packet: DatagramPacket) {
            // Asynchronous: a failed write is not reported to the caller.
            channel.writeAndFlush(packet)
        }

        override fun close() {
            // Waits for the channel to close before shutting down the group, allowing up to one
            // second.
            channel.close().syncUninterruptibly()
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS)
        }
    }
}

/**
 * Copies the readable bytes.
 */
fun ByteBuf.toByteArray(): ByteArray = ByteBufUtil.getBytes(this)
