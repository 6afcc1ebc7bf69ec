/*
 * Runs a UDP listener that tracks at most one remote peer and reports its state on the shared
 * flow. Netty delivers each datagram to handleMessage, which parses it into a connect or
 * disconnect event, pushes that onto peerChanges, and replies to the sender. A single consumer
 * coroutine applies those events to currentPeer through handleConnect and handleDisconnect, so
 * peer state changes in one place. A watchdog feeds a DISCONNECT into the same channel when the
 * peer goes quiet. On cancellation the current peer is told to disconnect and the socket is
 * closed.
 */
package lordera.std.events

import lordera.std.logging.LoggerFactory
import lordera.std.tools.ListenAddress
import lordera.std.tools.Progress
import lordera.std.tools.UdpService
import lordera.std.tools.closeQuietly
import lordera.std.tools.runSafely
import lordera.std.tools.startUdpService
import lordera.std.tools.waitCancelAndThen
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.socket.DatagramPacket
import io.netty.util.CharsetUtil
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

private const val CONNECT_PREFIX = "connect:"
private const val DISCONNECT_PREFIX = "disconnect:"
private const val ACK_PREFIX = "ack:"
private const val INVALID_MESSAGE_PREFIX = "error:invalid-message:"
private const val PEER_ID_PREFIX = "peer-id:"

private val logger by lazy { LoggerFactory.create {} }


fun CoroutineScope.startPeerSource(
  listenOn: ListenAddress,
  channel: MutableSharedFlow<CoreEvent>,
) = launch {
  logger.info("Starting on: $listenOn ...")
  val currentPeer = AtomicReference<Peer>()

  // Time of the last CONNECT or ALIVE_PING accepted from the held peer, read by the watchdog.
  val lastPeerEventTime = AtomicLong()
  // Unbuffered channel, so each sender waits until the consumer below takes the event.
  val peerChanges = Channel<PeerStateEvent>()

  val peerStatsIn = Progress()

  launch {
    for (change in peerChanges) {
      when (change.state) {
        PeerEventState.CONNECT,
        PeerEventState.ALIVE_PING,
        -> {
          handleConnect(currentPeer, lastPeerEventTime, peerStatsIn, channel, change)
        }

        PeerEventState.DISCONNECT -> {
          handleDisconnect(currentPeer, channel, change)
        }

        else -> {}
      }
    }
  }

  // disconnect the peer when it stopped sending alive signals
  launch {
    // Checks every 10 seconds for more than 10 seconds of silence, so a peer last heard at t=0 may
    // stay held until about t=20s.
    delay(10.seconds)
    while (true) {
      val peer = currentPeer.get()
      if (null != peer) {
        if (System.currentTimeMillis() - lastPeerEventTime.get() > 10.seconds.inWholeMilliseconds) {
          logger.warn("Peer: ${peer.host} - ${peer.id} has not been sending alive signal for a while, disconnecting")
          // Goes through peerChanges rather than clearing currentPeer directly, so a timeout
          // follows the same path as a remote disconnect.
          peerChanges.send(PeerStateEvent(peer, PeerEventState.DISCONNECT))
        }
      }
      delay(10.seconds)
    }
  }

  // Every 60 seconds, logs how many connect messages were accepted in that window.
  peerStatsIn.report(this, 60_000) { d, c, _, _ ->
    logger.info("Peer INCOMING - %d messages in %.2f sec".format(c, d / 1000.0))
  }

  val service = startUdpService(listenOn) { context, msg ->
    handleMessage(context, msg, peerChanges)
  }

  waitCancelAndThen {
    logger.info("Stopping ...")
    // Wrapped in runSafely so that a failed send still lets the socket close.
    runSafely { sendDisconnect(currentPeer, service) }

    service.closeQuietly()
  }

}

private fun sendDisconnect(
  currentPeer: AtomicReference<Peer>,
  service: UdpService
) {
  val peer = currentPeer.get()
  if (null == peer) return

  logger.info("Sending peer disconnect to ${peer.host} - ${peer.id}")

  val buf = Unpooled.copiedBuffer("disconnect::${peer.host}", CharsetUtil.UTF_8)
  val address = InetSocketAddress(peer.host, peer.port)
  service.send(DatagramPacket(buf, address))
}

private suspend fun handleConnect(
  currentPeer: AtomicReference<Peer>,
  lastPeerEventTime: AtomicLong,
  peerStatsIn: Progress,
  channel: MutableSharedFlow<CoreEvent>,
  change: PeerStateEvent
) {

  // While a peer is held, a connect from another host is dropped. A connect from the same host
  // passes on.
  if (null != currentPeer.get()) {
    val current = currentPeer.get()
    if (current?.host != change.peer.host) {
      logger.warn("Peer already connected from ${currentPeer.get()?.host}, not allowing new peer")
      return
    }
  }

  lastPeerEventTime.set(System.currentTimeMillis())
  peerStatsIn.add(1)

  // An equal peer counts as a keepalive. Anything else replaces the held peer and is announced as
  // a new CONNECT.
  if (change.peer == currentPeer.get()) {
    channel.emit(PeerStateEvent(change.peer, PeerEventState.ALIVE_PING))
  } else {
    currentPeer.set(change.peer)

    channel.emit(PeerStateEvent(change.peer, PeerEventState.CONNECT))
    logger.info("Peer discovered: $change")
  }
}

private suspend fun handleDisconnect(
  currentPeer: AtomicReference<Peer>,
  channel: MutableSharedFlow<CoreEvent>,
  change: PeerStateEvent
) {
  // Only the held peer can be cleared. The compared peer carries the datagram's source host and
  // port.
  if (change.peer == currentPeer.get()) {
    logger.info("Peer: ${currentPeer.get().host} - ${currentPeer.get().id} sent DISCONNECT")
    currentPeer.set(null)

    channel.emit(PeerStateEvent(change.peer, PeerEventState.DISCONNECT))
  } else {
    logger.warn("Trying to disconnect peer that is not connected: $change")
  }
}

private fun handleMessage(
  context: ChannelHandlerContext?,
  msg: DatagramPacket,
  peerChanges: Channel<PeerStateEvent>
) {
  val message = msg.content().toString(CharsetUtil.UTF_8)
  // Host and port come from the UDP sender address, not from the message text.
  val hostString: String = msg.sender().hostString
  val port: Int = msg.sender().port

  val prefix: String

  if (message.startsWith(CONNECT_PREFIX)) {
    val peer = parsePeer(message, hostString, port, CONNECT_PREFIX)
    // Blocks the Netty thread until the consumer receives the event.
    peerChanges.trySendBlocking(PeerStateEvent(peer, PeerEventState.CONNECT))
    prefix = ACK_PREFIX
  } else if (message.startsWith(DISCONNECT_PREFIX)) {
    val peer = parsePeer(message, hostString, port, DISCONNECT_PREFIX)
    peerChanges.trySendBlocking(PeerStateEvent(peer, PeerEventState.DISCONNECT))
    prefix = ACK_PREFIX
  } else {
    logger.warn("Invalid message: $message")
    prefix = INVALID_MESSAGE_PREFIX
  }

  // Echoes the original text after the prefix, e.g. "connect:peer-id:abc" gets back
  // "ack:connect:peer-id:abc".
  reply(context, msg, prefix + message)
}

private fun parsePeer(
  message: String,
  host: String,
  port: Int,
  prefix: String
): Peer {
  // "connect:peer-id:abc" becomes "peer-id:abc" and then "abc". Without "peer-id:", substringAfter
  // returns its input, so "connect:xyz" yields id "xyz".
  val id = message.substringAfter(prefix).substringAfter(PEER_ID_PREFIX)
  return Peer(id, host, port)
}

private fun reply(
  context: ChannelHandlerContext?,
  packet: DatagramPacket,
  response: String
) {
  val buf = Unpooled.copiedBuffer(response, CharsetUtil.UTF_8)
  // With a null context no reply is sent.
  context?.writeAndFlush(DatagramPacket(buf, packet.sender()))
}
