/*
 * Defines the frame callback type and the operations every video source provides.
 */
package com.lordera.video

typealias OnFrame = ((frameBuffer : ByteArray, size : Int) -> Unit)

interface VideoSource {
    fun restart()
    fun signalFeedSwap()
    fun setFrameListener(onFrame: OnFrame)
}
