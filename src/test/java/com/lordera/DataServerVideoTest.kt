package com.lordera

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.lordera.messages.webrtc.Webrtc
import com.lordera.video.BooleanLiveDataHolder
import com.lordera.video.FlagLiveDataHolder
import com.lordera.video.PlaybackVideoSource
import dji.sdk.sdkmanager.AircraftDriver
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import lordera.std.tools.add
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataServerVideoTest {
    /**
     * JUnit builds a new instance for every test, so the port is bound again each time, and each
     * test closes it so the next one can bind. The 100 ms timeout bounds each receive inside
     * streamed.
     */
    private val video = DatagramSocket(InetSocketAddress("127.0.0.1", 51101)).apply { soTimeout = 100 }

    /**
     * The sending socket takes an ephemeral port on the given address, and use closes it after the
     * single send.
     */
    private fun signal(start: Boolean, from: String = "127.0.0.1") = DatagramSocket(InetSocketAddress(from, 0)).use {
        val signal = Webrtc.Signal.newBuilder().apply {
            if (start) setStart(Webrtc.Signal.Start.getDefaultInstance()) else setStop(Webrtc.Signal.Stop.getDefaultInstance())
        }.build().toByteArray()
        it.send(DatagramPacket(signal, signal.size, InetSocketAddress("127.0.0.1", 50005)))
    }

    /** Pushes [frame] into a feed of the aircraft until the peer's video port receives it, or [ms] pass. */
    private fun streamed(feed: String, frame: ByteArray, ms: Long = 3000): ByteArray? {
        val packet = DatagramPacket(ByteArray(2048), 2048)
        // Each pass pushes one frame and then waits at most 100 ms, so ms = 800 gives about eight
        // pushes before null is returned.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            AircraftDriver.pushVideo(feed, frame)
            try {
                video.receive(packet)
                // The buffer holds 2048 bytes, so only the received length is copied out, and a
                // longer datagram would arrive cut to 2048.
                return packet.data.copyOf(packet.length)
            } catch (e: SocketTimeoutException) {
                // keep pushing
            }
        }
        return null
    }

    private fun DataServerHarness.startWithVehicle() {
        // Publishing false and idling the main looper delivers the flag before start, so the
        // server begins on the primary feed.
        FlagLiveDataHolder.publish(false)
        shadowOf(Looper.getMainLooper()).idle()
        start()
        discover()
        awaitVehicle()
    }

    @Test
    fun videoIsStreamedToThePeerOnRequest() = DataServerHarness().use { server ->
        server.startWithVehicle()
        val frame = "h264-frame".toByteArray()
        signal(start = true, from = "127.0.0.2")
        assertNull(streamed("primary", frame, 800))
        signal(start = true)
        assertArrayEquals(frame, streamed("primary", frame))
        signal(start = false)
        // Frames sent before the stop took effect may still be queued. The loop drains them until
        // a 300 ms window stays empty, so the final null shows that streaming has ended.
        Thread.sleep(300)
        while (streamed("primary", frame, 300) != null) Unit
        assertNull(streamed("primary", frame, 800))
        video.close()
    }

    @Test
    fun feedChoiceRestartsTheSourceOnTheOtherFeed() = DataServerHarness().use { server ->
        val published = mutableListOf<Boolean>()
        BooleanLiveDataHolder.publish(false)
        shadowOf(Looper.getMainLooper()).idle()
        // The holder was set to false and delivered before observing, so a last value of true can
        // only come from the server starting.
        BooleanLiveDataHolder.getInstance().observeForever { published += it }
        server.startWithVehicle()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, published.last())
        signal(start = true)
        assertTrue(streamed("primary", "p".toByteArray()) != null)
        // Turning the flag on moves the source to the secondary feed. After draining, primary
        // frames must no longer reach the peer.
        FlagLiveDataHolder.publish(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals("s".toByteArray(), streamed("secondary", "s".toByteArray()))
        Thread.sleep(300)
        while (streamed("secondary", "s".toByteArray(), 200) != null) Unit
        assertNull(streamed("primary", "p".toByteArray(), 500))
        // publish is called on the holder class, so its value outlives this test. It is set back
        // to false here.
        FlagLiveDataHolder.publish(false)
        shadowOf(Looper.getMainLooper()).idle()
        video.close()
    }

    @Test
    fun playbackSourceLoopsOverItsFramesInOrder() {
        // This test needs no peer socket, so the one bound for this instance is closed at once to
        // free its port.
        video.close()
        val root = File("/sdcard")
        // Cleanup deletes the whole root only when this test created it. Otherwise it removes just
        // its own 1000 files.
        val created = !root.exists()
        val folder = File(root, "frames/m300transcoded").apply { mkdirs() }
        try {
            // Frame i holds the text "i", so the playback order can be read from the payloads.
            for (i in 0 until 1000) File(folder, "$i.h264").writeText("$i")
            val frames = LinkedBlockingQueue<String>()
            val source = PlaybackVideoSource()
            source.setFrameListener { bytes, size -> frames.put(String(bytes, 0, size)) }
            val owner = object : LifecycleOwner {
                val registry = LifecycleRegistry(this)
                override fun getLifecycle() = registry
            }
            owner.add(source)
            owner.registry.currentState = Lifecycle.State.CREATED
            // The 1003 polls cover the 1000 files plus three that must wrap to 0, 1, 2. The files
            // play in numeric order, whereas sorting by name would put "10.h264" before "2.h264".
            // A frame missing for 5 s adds null and fails the comparison.
            val seen = (0 until 1003).map { frames.poll(5, TimeUnit.SECONDS) }
            owner.registry.currentState = Lifecycle.State.DESTROYED
            assertEquals((0 until 1000).map { "$it" } + listOf("0", "1", "2"), seen)
        } finally {
            if (created) root.deleteRecursively() else (0 until 1000).forEach { File(folder, "$it.h264").delete() }
        }
    }
}
