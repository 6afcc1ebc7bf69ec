/*
 * Holds one pipeline status report: whether it is playing and whether it wants data.
 */
package com.lordera.rtp

data class RtpNativeStatus(val pipelinePlaying: Boolean, val dataNeeded: Boolean)
