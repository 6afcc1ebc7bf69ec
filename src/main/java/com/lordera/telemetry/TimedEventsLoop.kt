/*
 * Extension on CoroutineScope that passes itself to collectTimedEvents.
 */
package com.lordera.telemetry

import kotlinx.coroutines.CoroutineScope

fun CoroutineScope.timedEventsLoop() {
    collectTimedEvents(this)
}
