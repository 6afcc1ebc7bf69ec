/*
 * Broadcasts mission events on one shared flow; postMissionEvent emits without suspending and,
 * once the 16-slot extra buffer is full, drops the event and logs an error.
 */
@file:JvmName("MissionEventKt")

package com.lordera.mission

import lordera.std.logging.LoggerFactory
import kotlinx.coroutines.flow.MutableSharedFlow

private val logger by lazy { LoggerFactory.logger {} }

/**
 * Used to inform the entire program of mission events.
 */
val events = MutableSharedFlow<MissionEvent>(extraBufferCapacity = 16)

fun postMissionEvent(missionEvent: MissionEvent) {
    if (!events.tryEmit(missionEvent)) {
        logger.error("Could not send mission event to shared flow!")
    }
}
