/*
 * Connects the DJI SDK video feed to a swappable frame callback, running under a lifecycle
 * supervisor. When its scope is created it launches two coroutines. One turns core events into
 * commands: a vehicle connect queues a restart and a reconnect queues a stop. The other drains a
 * bounded command channel and calls attachFeed or detachFeed, so these feed changes run one at a
 * time on that coroutine. A LiveData observer flips the primary/secondary choice and queues a
 * restart, and frames reach frameCallback through one fixed listener object.
 */
package com.lordera.video

import lordera.std.events.CoreEvent
import lordera.std.events.ReconnectEvent
import lordera.std.events.VehicleConnectedEvent
import lordera.std.logging.LoggerFactory
import lordera.std.tools.LifecycleSupervisor
import android.content.Context
import androidx.lifecycle.Observer
import dji.common.product.Model
import dji.sdk.camera.VideoFeeder
import dji.sdk.codec.DJICodecManager
import dji.sdk.sdkmanager.DJISDKManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.receiveAsFlow

private val logger by lazy { LoggerFactory.logger {} }

class DjiVideoSource(private val context: Context, private val coreEvents : Flow<CoreEvent>) : LifecycleSupervisor(logger), VideoSource {
    /**
     * Read by attachFeed to choose the secondary feed over the primary one, and set only by the
     * feed-swap observer.
     */
    private var useSecondaryFeed = false
    var currentFeed : VideoFeeder.VideoFeed? = null
    private var codecManager : DJICodecManager? = null
    /**
     * Capacity 8; senders use trySendBlocking, which blocks the caller while the buffer is full
     * rather than dropping a command.
     */
    val commandChannel = Channel<VideoSourceCommand>(8)

    /**
     * Null values are ignored, and each non-null value sets the feed choice and queues a restart,
     * so the new choice applies on the next attachFeed.
     */
    val feedSwapObserver = object : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            if (t != null) {
                useSecondaryFeed = t
                logger.info("Video feeds swapped, restarting video sources")
                restart()
            }
        }
    }

    /**
     * Consumer used until setFrameListener is called: it only counts frames and logs at counts 0,
     * 480, 960 and so on.
     */
    var frameCallback: OnFrame = { bytes : ByteArray, size: Int ->
        if (frameCount % 480 == 0) {
            logger.debug("Frame callback not set. Frame count: ${frameCount}")
        }
        frameCount++
    }
    var frameCount = 0
    /**
     * A single stable listener reads frameCallback on every frame, so a new callback takes effect
     * without re-registering, and the same object can be removed later.
     */
    val videoDataListener : VideoFeeder.VideoDataListener = VideoFeeder.VideoDataListener { bytes, size ->
        frameCallback.invoke(bytes, size)
    }

    /**
     * Only queues the command; the feed is reattached when CommandCollector processes it.
     */
    override fun restart() {
        commandChannel.trySendBlocking(VideoSourceCommand.RESTART)
    }

    override fun signalFeedSwap() {
        BooleanLiveDataHolder.getInstance().publish(true)
    }

    override fun setFrameListener(callback: OnFrame) {
        frameCallback = callback
    }

    override fun onCreateScope(scope: CoroutineScope) {
        logger.info("Starting ...")
        // observeForever keeps this observer registered until onDestroyed removes it.
        FlagLiveDataHolder.getInstance().observeForever(feedSwapObserver)

        scope.launch {
            coreEvents.collect(VehicleEventCollector(this@DjiVideoSource))
        }


        scope.launch {
            commandChannel.receiveAsFlow().collect(CommandCollector(this@DjiVideoSource))
        }
    }


    /**
     * Returns early when there is no product or it is disconnected, leaving any registered
     * listener in place. Otherwise it first removes the listener from the held feed so it is not
     * added twice. It then picks the transcoded feed if the feeder needs key-frame fetching or
     * lens-distortion calibration, or if the model is one of the two listed; otherwise it picks
     * the primary or secondary feed from useSecondaryFeed.
     */
    fun attachFeed() {
        val product = DJISDKManager.getInstance().product
        if (product == null) {
            logger.warn("Was expecting valid product, but got null")
            return
        }

        if (!product.isConnected) {
            return
        }
        val videoFeeder = VideoFeeder.getInstance()

        detachFeed()
        // These cases need the transcoded feed instead of the raw primary/secondary feed
        if (videoFeeder.isFetchKeyFrameNeeded
            || videoFeeder.isLensDistortionCalibrationNeeded
            || product.model == Model.MAVIC_AIR_2
            || product.model == Model.DJI_AIR_2S) {
            logger.info("Transcoding available. Data rate: ${videoFeeder.transcodingDataRate}")
            // A transcoded feed is requested only when none is held yet; an already held
            // currentFeed is kept.
            if (currentFeed == null) {
                logger.info("Adding transcoding feeder")
                currentFeed = videoFeeder.provideTranscodedVideoFeed()
                if (currentFeed == null) {
                    logger.warn("Got empty transcoded feed")
                }
            }
        } else {
            currentFeed = if (useSecondaryFeed) {
                logger.info("Adding secondary video feed")
                videoFeeder.secondaryVideoFeed
            } else {
                logger.info("Adding primary video feed")
                videoFeeder.primaryVideoFeed
            }
        }

        // When the chosen feed is null, no listener is registered.
        currentFeed?.addVideoDataListener(videoDataListener)
    }

    /**
     * Only unregisters the listener, and currentFeed keeps its reference, which attachFeed later
     * checks.
     */
    fun detachFeed() {
        logger.info("Stop video source")

        if (currentFeed != null) {
            logger.info("Removing feeder listeners")
            currentFeed?.removeVideoDataListener(videoDataListener)
        }
    }

    /**
     * Detaches the feed before removing the swap observer; both codec calls are skipped while
     * codecManager is null.
     */
    override fun onDestroyed() {
        logger.info("Stopping ...")
        detachFeed()
        FlagLiveDataHolder.getInstance().removeObserver(feedSwapObserver)
        logger.info("Destroy CodecManager")

        codecManager?.cleanSurface()
        codecManager?.destroyCodec()
    }

    fun sendStopCommand() {
        commandChannel.trySendBlocking(VideoSourceCommand.STOP)
    }
}

/**
 * Connected events publish a flag and queue a restart; reconnect events queue a stop; all other
 * events are ignored.
 */
class VehicleEventCollector(val dji: DjiVideoSource) : FlowCollector<CoreEvent> {
    override suspend fun emit(value: CoreEvent) {
        when (value) {
            is VehicleConnectedEvent -> {
                BooleanLiveDataHolder.getInstance().publish(true)
                logger.info("Vehicle connected, restart video sources")
                dji.restart()
            }

            is ReconnectEvent -> {
                dji.sendStopCommand()
            }

            else -> {}
        }
    }
}

/**
 * Commands run sequentially in the coroutine collecting the channel, so an attach and a detach
 * never overlap.
 */
class CommandCollector(private val dji: DjiVideoSource) : FlowCollector<VideoSourceCommand> {
    override suspend fun emit(command: VideoSourceCommand) {
        when(command) {
            VideoSourceCommand.RESTART -> dji.attachFeed()
            VideoSourceCommand.STOP -> dji.detachFeed()
        }
    }
}
