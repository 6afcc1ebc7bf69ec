/*
 * Resends held camera events when a peer connects; on a reconnect it first clears the holder with
 * resetAll and then resends.
 */
package com.lordera.telemetry

import lordera.std.events.CoreEvent
import lordera.std.events.PeerEventState
import lordera.std.events.PeerStateEvent
import lordera.std.events.ReconnectEvent
import kotlinx.coroutines.flow.FlowCollector

class ResendEventCollector(
    private val resendHolder: ResendHolder
) : FlowCollector<CoreEvent> {
    override suspend fun emit(value: CoreEvent) {
        // Other event types, and peer states other than CONNECT, are ignored.
        when(value) {
            is PeerStateEvent -> if (value.state == PeerEventState.CONNECT) {
                sendEvents(resendHolder)
            }
            is ReconnectEvent -> {
                resendHolder.resetAll()
                sendEvents(resendHolder)
            }
        }
    }
}
