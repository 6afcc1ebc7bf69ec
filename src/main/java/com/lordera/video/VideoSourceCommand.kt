/*
 * Video source commands: RESTART reattaches the feed, STOP detaches it.
 */
package com.lordera.video

enum class VideoSourceCommand {
    RESTART,
    STOP
}
