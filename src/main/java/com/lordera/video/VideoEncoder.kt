/*
 * Names two video encodings, H.264 and VP8.
 */
package com.lordera.video

enum class VideoEncoder {
    H264,
    VP8
}
