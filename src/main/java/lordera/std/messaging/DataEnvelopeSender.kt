/*
 * Sends telemetry envelopes over UDP to whichever peer the core events last named. One collector
 * watches the peer events and keeps the current peer in an AtomicReference. A second collector
 * turns each envelope into a datagram for that peer's host at the given port. Both collectors are
 * children of the launched job, so cancelling the job stops them, and the UDP socket is closed
 * afterwards.
 */
package lordera.std.messaging

import com.lordera.messages.DataEnvelope
import io.netty.buffer.Unpooled
import io.netty.channel.socket.DatagramPacket
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import lordera.std.events.CoreEvent
import lordera.std.events.Peer
import lordera.std.events.PeerEventState
import lordera.std.events.PeerStateEvent
import lordera.std.logging.LoggerFactory
import lordera.std.tools.HostAndPort
import lordera.std.tools.closeQuietly
import lordera.std.tools.startUdpService
import lordera.std.tools.waitCancelAndThen

/**
 * Created on first use, so loading this file builds no logger.
 */
private val logger by lazy { LoggerFactory.logger {} }

/**
 * Sends each envelope as one UDP datagram to the connected peer's host at [port], from a socket on
 * [listenHost]; nothing is sent while no peer is connected.
 */
fun CoroutineScope.startDataEnvelopeSender(
    listenHost: String,
    port: Int,
    coreEvents: Flow<CoreEvent>,
    telemetry: Flow<DataEnvelope>,
) = launch {
    logger.info("Sending telemetry to the peer's port $port ...")
    // Written by the unconfined event collector and read by the telemetry collector, which can run
    // on different threads.
    val peer = AtomicReference<Peer?>()

    // Unconfined: the peer is known within the CONNECT's emit, before what reacts to it can send
    launch(Dispatchers.Unconfined) {
        // CONNECT and ALIVE_PING both set the peer, so a peer seen only through its pings still
        // receives telemetry.
        coreEvents.collect {
            if (it is PeerStateEvent) {
                when (it.state) {
                    PeerEventState.CONNECT, PeerEventState.ALIVE_PING -> peer.set(it.peer)
                    // Clears the peer only when the disconnecting peer is the current one. For
                    // example, if A connects, B connects and then A disconnects, sending to B goes
                    // on.
                    PeerEventState.DISCONNECT -> if (peer.get() == it.peer) peer.set(null)
                }
            }
        }
    }

    // Port 0 lets the system pick a free local port, since only sending matters here; the handler
    // ignores any datagram that arrives.
    val service = startUdpService(HostAndPort(listenHost, 0)) { _, _ -> }
    launch {
        telemetry.collect { envelope ->
            peer.get()?.let {
                // Each envelope is serialized whole into a single datagram. Envelopes that arrive
                // while no peer is set are dropped, not queued.
                service.send(DatagramPacket(Unpooled.wrappedBuffer(envelope.toByteArray()), InetSocketAddress(it.host, port)))
            }
        }
    }

    // Closing the UDP service is the only cleanup of the socket bound above.
    waitCancelAndThen {
        logger.info("Stopping ...")
        service.closeQuietly()
    }
}
