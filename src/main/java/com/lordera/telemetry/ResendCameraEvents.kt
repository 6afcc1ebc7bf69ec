/*
 * Connects core events to camera-event resending, pushes the holder's events into cameraEvents,
 * and folds buffered events into the holder.
 */
package com.lordera.telemetry

import lordera.std.events.CoreEvent
import kotlinx.coroutines.flow.Flow

suspend fun collectForResend(coreEvents: Flow<CoreEvent>, resendHolder: ResendHolder) {
    // Suspends until coreEvents completes, handing each event to the collector's emit.
    coreEvents.collect(ResendEventCollector(resendHolder))
}

suspend fun sendEvents(resendHolder: ResendHolder) {
    resendHolder.events().forEach {
        cameraEvents.send(it)
    }
}

suspend fun applyCameraEventBuffer(resendHolder: ResendHolder) {
    for (event in cameraEventBuffer) {
        resendHolder.applyEvent(event)
    }
}
