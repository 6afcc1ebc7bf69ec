/*
 * Replays numbered H.264 frame files from local storage as a video source at a fixed rate.
 * onCreateScope starts playback and launches one endless loop. While playing, the loop reads the
 * next file, passes it to frameCallback, then sleeps out the rest of the frame interval. While not
 * playing, it checks again every second, and restart, setFrameListener and stopSource only change
 * the state that this loop reads.
 */
package com.lordera.video

import lordera.std.logging.LoggerFactory
import lordera.std.tools.LifecycleSupervisor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val logger by lazy { LoggerFactory.logger {} }

class PlaybackVideoSource : LifecycleSupervisor(logger), VideoSource {
    private val frameRate = 30
    /**
     * Integer division gives 1000 / 30 = 33 ms, so playback runs slightly above 30 fps.
     */
    private val frameIntervalMillis = (1000 / frameRate).toLong()

    var frameCallback: OnFrame = { bytes : ByteArray, size: Int ->
        if (frameCount % 480 == 0) {
            logger.debug("Frame callback not set. Frame count: ${frameCount}")
        }
        frameCount++
    }

    var frameCount = 0
    private var frameIndex = 0
    var playing = false


    override fun restart() {
        frameIndex = 0
        playing = true
    }

    override fun signalFeedSwap() {

    }

    override fun setFrameListener(callback: OnFrame) {
        frameCallback = callback
        playing = true
    }

    override fun onCreateScope(scope: CoroutineScope) {
        logger.info("Starting ...")
        restart()
        scope.launch {
            do {
                if (playing) {
                    val frameStartTime = System.currentTimeMillis()
                    readFrameFile()
                    val frameEndTime = System.currentTimeMillis()
                    val frameTime = frameEndTime - frameStartTime
                    // Wait out the rest of the frame interval
                    val delayTime = frameIntervalMillis - frameTime
                    if (delayTime > 0) {
                        delay(delayTime)
                    }
                } else {
                    delay(1000)
                }
            } while (true)
        }
    }


    override fun onDestroyed() {
        logger.info("Stopping ...")
        stopSource()
        logger.info("Destroy CodecManager")
    }

    /**
     * Reads the file at the current index, then increments it, so index 999 reads 999.h264 and
     * then wraps to 0; readBytes throws if the file is missing.
     */
    private fun readFrameFile() {
        val file = File("/sdcard/frames/m300transcoded/${frameIndex++}.h264")
        val bytes = file.readBytes()

        // Frames are replayed in a loop over the first 1000 files
        frameIndex %= 1000

        frameCallback.invoke(bytes, bytes.size)
    }

    /**
     * Clears only the flag, so the loop keeps running and polls every second.
     */
    private fun stopSource() {
        logger.info("Stop video source")
        playing = false
    }

}
