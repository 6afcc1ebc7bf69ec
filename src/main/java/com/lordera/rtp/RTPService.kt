/*
 * Runs a video streaming service as a coroutine in the given scope. It listens on port+1 for
 * protobuf signaling datagrams from the connected peer, and uses start and stop signals to drive a
 * native RTP pipeline. Peer state events set or clear the peer address, which both filters
 * incoming datagrams and gives the destination for outgoing signals. Pipeline status reports
 * decide whether frames from the video source are pushed into the pipeline. A health loop and a
 * restart loop revive the source when frames stop arriving while the pipeline wants data. On
 * cancellation the frame listener is replaced, the call is ended and the UDP service is closed.
 */
package com.lordera.rtp

import lordera.std.events.CoreEvent
import lordera.std.events.PeerEventState
import lordera.std.events.PeerStateEvent
import lordera.std.logging.getLogger
import lordera.std.tools.HostAndPort
import lordera.std.tools.UdpService
import lordera.std.tools.closeQuietly
import lordera.std.tools.startUdpService
import lordera.std.tools.runSafely
import lordera.std.tools.toByteArray
import lordera.std.tools.waitCancelAndThen
import com.lordera.messages.webrtc.Webrtc
import com.lordera.video.VideoEncoder
import com.lordera.video.VideoSource
import io.netty.channel.socket.DatagramPacket
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import io.netty.buffer.Unpooled

private val logger by lazy { getLogger {} }

fun CoroutineScope.startVideoService(
        listenHost:     String,
        port:           Int,
        rtpVideoPort:   Int,
        rtpNative:      RtpNative,
        videoSource:    VideoSource,
        coreEvents:     Flow<CoreEvent>,
        peerSignalsIn:  Channel<Webrtc.Signal>,
        peerSignalsOut: Channel<Webrtc.Signal>
) = launch {

    logger.info(
            "Starting listening on port: ${port + 1} ..."
    )

    // Set on CONNECT and cleared on DISCONNECT. While it is null, incoming datagrams are ignored
    // and outgoing signals are dropped.
    val peerAddr = AtomicReference<InetSocketAddress?>(null)
    // Written only by the pipeline status handler. Read by the frame listener and the restart
    // loop, and true while pushing into the pipeline is wanted.
    val sendFramesToRtp = AtomicBoolean(false)

    // Track feed health. frame is missing if the timestamp hasn't updated in
    // awhile.
    val videoFeedIsHealthy = AtomicBoolean(false)
    // Starting at zero means the feed counts as unhealthy until the first frame arrives, because
    // now minus zero is far beyond the 2000 ms timeout.
    val lastFrameTimestamp = AtomicLong(0L)
    val frameTimeoutMs = 2000

    // How often to check for frame absence.
    val checkPeriod = 200L

    var codec = VideoEncoder.H264
    val pipelineId = 666

    // Plain counters, updated by the frame listener and reset after each rate log line.
    var receivedFrames = 0
    var bytesCounter = 0
    var frameRateTimer = System.currentTimeMillis()
    var sentFrames = 0

    // Only the host address is compared, not the port, so datagrams from any port on the peer's
    // host pass. Accepted signals go to peerSignalsIn, which the start/stop loop consumes.
    val service =
        startUdpService(HostAndPort(listenHost, port + 1)) { _, datagram ->
            val senderAddress = datagram.sender()?.address
            val expectedAddress = peerAddr.get()?.address
            if (senderAddress != null && expectedAddress != null && senderAddress == expectedAddress) {
                val signal = Webrtc.Signal.parseFrom(datagram.content().toByteArray())
                peerSignalsIn.trySendBlocking(signal)
            } else {
                logger.info("Ignoring signal from unexpected sender: ${datagram.sender()}")
            }
        }

    // Stays true until the pipeline first reports playing. It is re-armed when the pipeline stops
    // playing and no longer needs data, so the start-up sequence runs again.
    var firstKeyframePending = true

    flowFrom(rtpNative).onEach { rtpStatus ->
        val playing = rtpStatus.pipelinePlaying
        val needsData = rtpStatus.dataNeeded

        logger.info("Pipeline playing: $playing, data needed: $needsData")

        // During start-up, a playing report ends the sequence. A data-needed report turns pushing
        // on and asks the source to swap feeds so frames reach the pipeline. Any other report
        // keeps pushing off.
        if (firstKeyframePending) {
            if (playing) {
                logger.info("Pipeline configuration complete")
                firstKeyframePending = false
            } else if (needsData) {
                logger.info("Stuffing frames into pipeline to trigger PLAYING state")
                sendFramesToRtp.set(true)
                videoSource.signalFeedSwap()
            } else {
                logger.info("Waiting before feeding frames into pipeline")
                sendFramesToRtp.set(false)
            }
        } else if (playing) {
            sendFramesToRtp.set(needsData)
        } else {
            if (!needsData) {
                firstKeyframePending = true
            }
            sendFramesToRtp.set(false)
        }
    }.launchIn(this)

    launch {
        while (true) {
            // The health flag is changed only on a transition, so each change is logged once. For
            // example, a last frame 2500 ms ago is past the 2000 ms timeout and marks the feed
            // unhealthy within one 200 ms check.
            if (System.currentTimeMillis() - lastFrameTimestamp.get() < frameTimeoutMs) {
                // Frames are flowing.
                if (!videoFeedIsHealthy.get()) {
                    logger.info("Video feed health positive, frames are flowing")
                    videoFeedIsHealthy.set(true)
                }
            } else {
                // We're missing video frames.
                if (videoFeedIsHealthy.get()) {
                    logger.info("Video feed health negative, no new frames since: ${frameTimeoutMs}ms")
                    videoFeedIsHealthy.set(false)
                }
            }
            delay(checkPeriod)
        }
    }
    launch {
        while (true) {
            // The source is restarted only while the pipeline wants frames and the feed is
            // unhealthy, and this repeats every 2000 ms while both hold.
            if (!videoFeedIsHealthy.get() && sendFramesToRtp.get()) {
                // Restart the video feed if it's bad.
                videoSource.restart()
            }
            delay(2000)
        }
    }

    val frameRateLogDelayMs = 30000
    videoSource.setFrameListener { buffer, size ->
        val now = System.currentTimeMillis()
        lastFrameTimestamp.set(now)
        receivedFrames++
        bytesCounter += size

        // Print FPS every so often.
        if (now - frameRateTimer > frameRateLogDelayMs) {
            val delta = (now - frameRateTimer) / 1000.0
            val inputFps = receivedFrames / delta
            val outputFps = sentFrames / delta

            val bytes = bytesCounter / delta
            logger.info(
                    "Video rate: elapsed sec: %.3f, frames recv/s %.3f, frames sent/s %.3f, kb/s: %.2f".format(
                            delta, inputFps, outputFps, (bytes / 1024)))

            bytesCounter = 0
            receivedFrames = 0
            sentFrames = 0
            frameRateTimer = now
        }

        // sentFrames counts push attempts, not successes. A non-zero push result is logged only
        // when the count is a multiple of 30, which keeps log volume down.
        if (sendFramesToRtp.get()) {
            val pushResult = rtpNative.pushBuffer(buffer, size, pipelineId)
            sentFrames++

            if (pushResult != 0 && sentFrames % 30 == 0) {
                logger.info("rtp.pushBuffer value $pushResult != 0")
            }
        }
    }

    fun isMultipleOf(multiplierOf: Int): Boolean = sentFrames % multiplierOf == 0

    // Signaling to peer: handle incoming signals
    launch {
        for (signal in peerSignalsIn) {

            // A start creates the pipe on rtpVideoPort before placing the call. A stop ends the
            // call before destroying the pipe. Signals with neither are ignored.
            if (signal.hasStart()) {
                logger.info("Incoming start: ${signal.start}")

                codec = VideoEncoder.H264

                rtpNative.createPipe(pipelineId, rtpVideoPort)
                rtpNative.callOtherParty(codec, pipelineId)
            } else {
                if (signal.hasStop()) {
                    logger.info("Incoming stop")

                    rtpNative.endCall(pipelineId)
                    rtpNative.destroyPipe(pipelineId)
                }
            }
        }
    }

    // Signaling to peer: handle outgoing sends
    launch {
        // Signals produced while no peer is connected are consumed and discarded, not held for
        // later.
        for (signal in peerSignalsOut) {
            peerAddr.get()?.let {
                logger.info("Outgoing signal: $signal")

                service.sendSignal(signal, it)
            }
        }
    }


    coreEvents.filterIsInstance<PeerStateEvent>().onEach { event ->

        when (event.state) {
            PeerEventState.CONNECT -> {
                // The peer's host is stored with the base port, and outgoing signals are sent to
                // that address.
                peerAddr.set(InetSocketAddress(event.peer.host, port))

                rtpNative.storePeerHostname(event.peer.host)
                logger.info("Peer connected: $peerAddr")
            }
            PeerEventState.DISCONNECT -> {
                logger.info("Peer disconnected: $peerAddr")
                peerAddr.set(null)

                // Only the call is ended here; the pipe is not destroyed, unlike on an incoming
                // stop.
                rtpNative.endCall(pipelineId)
            }
            else -> {
            }
        }
    }.launchIn(this)

    waitCancelAndThen {
        logger.info("Stopping ...")
        // Frames stop reaching the pipeline once the service stops
        videoSource.setFrameListener { _, _ -> }

        // End the call, then close the signaling service.
        runSafely {
            rtpNative.endCall(pipelineId)
        }

        service.closeQuietly()
    }
}

/**
 * Turns the native status callback into a cold flow. Each collector registers the callback and
 * clears it when the flow closes. trySendBlocking blocks the native caller until the status is
 * buffered.
 */
private fun flowFrom(rtpNative: RtpNative): Flow<RtpNativeStatus> =
        callbackFlow {
            // Register the callback
            rtpNative.setPipelineStatusCallback(object : PipelineStatusCallback {
                override fun onStatusChange(pipelinePlaying: Boolean, dataNeeded: Boolean) {
                    this@callbackFlow.trySendBlocking(RtpNativeStatus(pipelinePlaying, dataNeeded))
                }
            })

            awaitClose {
                // Unregister the callback when needed (e.g., when the flow is cancelled)
                rtpNative.setPipelineStatusCallback(null)
            }
        }

/**
 * Serializes the signal and wraps its bytes without copying into a Netty datagram addressed to
 * sendAddress.
 */
private fun UdpService.sendSignal(
        message: Webrtc.Signal,
        sendAddress: InetSocketAddress,
) {
    val buf = Unpooled.wrappedBuffer(message.toByteArray())

    this.send(
            DatagramPacket(buf, sendAddress)
    )
}
