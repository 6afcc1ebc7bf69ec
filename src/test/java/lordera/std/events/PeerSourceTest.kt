/*
 * Tests the UDP peer service started by startPeerSource, using real sockets on loopback addresses.
 * start connects a shared flow to an unlimited channel, and it starts the service only after the
 * collector has subscribed, because a MutableSharedFlow without replay drops every value emitted
 * while no one collects. exchange sends a text datagram and retries until a reply arrives. next
 * and none then read the CoreEvents the service emitted, each with its own timeout.
 */
package lordera.std.events

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import lordera.std.tools.HostAndPort
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeerSourceTest {
    /**
     * A free UDP port, found by binding port 0 and closing that socket at once so the service can
     * bind the same port.
     */
    private val servicePort = DatagramSocket(0).use { it.localPort }
    /**
     * SupervisorJob keeps one failing child from cancelling the others, and stop cancels
     * everything after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unlimited capacity means send never suspends, so events queue up until next or none reads
     * them.
     */
    private val events = Channel<CoreEvent>(Channel.UNLIMITED)

    private fun start() = runBlocking {
        val coreEvents = MutableSharedFlow<CoreEvent>(0, 16)
        val subscribed = Channel<Unit>(1)
        scope.launch { coreEvents.collect { events.send(it) } }
        // Polls every 5 ms until the collector launched just above is subscribed, then signals
        // start to go on.
        scope.launch { while (coreEvents.subscriptionCount.value == 0) kotlinx.coroutines.delay(5); subscribed.send(Unit) }
        subscribed.receive()
        // This is an extension on scope, not on runBlocking's scope, so the service outlives start
        // and is cancelled only by stop.
        scope.startPeerSource(HostAndPort("127.0.0.1", servicePort), coreEvents)
    }

    private fun DatagramSocket.exchange(text: String): String {
        // 25 tries of 200 ms each give the service about five seconds to bind before the test
        // fails.
        soTimeout = 200
        val reply = DatagramPacket(ByteArray(512), 512)
        repeat(25) {
            // text.length is used as the byte count, which matches the encoded bytes only for
            // ASCII text such as these messages.
            send(DatagramPacket(text.toByteArray(), text.length, InetSocketAddress("127.0.0.1", servicePort)))
            try {
                receive(reply)
                return String(reply.data, 0, reply.length)
            } catch (e: SocketTimeoutException) {
                // the service may not be bound yet
            }
        }
        throw AssertionError("no reply to $text")
    }

    private fun next(): CoreEvent = runBlocking { withTimeout(3000) { events.receive() } }

    /**
     * Returns null when nothing arrives within 500 ms; the tests use this to assert that no event
     * was emitted.
     */
    private fun none(): CoreEvent? = runBlocking { withTimeoutOrNull(500) { events.receive() } }

    @After
    fun stop() = scope.cancel()

    @Test
    fun connectPingRefuseDisconnectAndInvalid() {
        start()
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { peer ->
            val self = Peer("X", "127.0.0.1", peer.localPort)
            assertEquals("ack:connect:peer-id:X", peer.exchange("connect:peer-id:X"))
            assertEquals(PeerStateEvent(self, PeerEventState.CONNECT), next())
            assertEquals("ack:connect:peer-id:X", peer.exchange("connect:peer-id:X"))
            // A second connect from the same peer gets the same acknowledgement but is reported as
            // ALIVE_PING, not as a new CONNECT.
            assertEquals(PeerStateEvent(self, PeerEventState.ALIVE_PING), next())

            // A different peer on a different loopback address is acknowledged, yet the test
            // expects no event for it within 500 ms.
            DatagramSocket(0, InetAddress.getByName("127.0.0.2")).use { other ->
                assertEquals("ack:connect:peer-id:Y", other.exchange("connect:peer-id:Y"))
                assertNull(none())
            }

            // Text that is not a connect or disconnect is echoed back in an error reply and emits
            // no event.
            assertEquals("error:invalid-message:hello", peer.exchange("hello"))
            assertNull(none())

            assertEquals("ack:disconnect:peer-id:X", peer.exchange("disconnect:peer-id:X"))
            assertEquals(PeerStateEvent(self, PeerEventState.DISCONNECT), next())
        }
    }

    @Test
    fun silentPeerIsDisconnected() {
        start()
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { peer ->
            peer.exchange("connect:peer-id:Z")
            val self = Peer("Z", "127.0.0.1", peer.localPort)
            assertEquals(PeerStateEvent(self, PeerEventState.CONNECT), next())
            // The peer sends nothing after connecting, and the service is expected to report
            // DISCONNECT on its own within 25 seconds.
            val gone = runBlocking { withTimeout(25_000) { events.receive() } }
            assertEquals(PeerStateEvent(self, PeerEventState.DISCONNECT), gone)
        }
    }
}
