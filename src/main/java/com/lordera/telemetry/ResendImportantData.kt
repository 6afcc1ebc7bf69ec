/*
 * Replays the events a ResendHolder keeps to stateChannel when the core event flow reports a peer
 * CONNECT or a reconnect. A private collector receives each CoreEvent and dispatches it by type,
 * and every other event type and peer state is dropped. The holder is shared between both cases,
 * and a reconnect resets it before its events are read.
 */
package com.lordera.telemetry

import lordera.std.events.CoreEvent
import lordera.std.events.PeerEventState
import lordera.std.events.PeerStateEvent
import lordera.std.events.ReconnectEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResendImportantData {

    companion object {
        /**
         * Sends every event in holder.events() to the state channel.
         */
        suspend fun sendEvents(holder: ResendHolder) {
            holder.events().forEach {
                // Each send is awaited, so events go out one at a time in the order events()
                // yields them.
                stateChannel.send(it)
            }
        }

        /**
         * Collects the CoreEvent flow and resends the held events on CONNECT,
         * and on a reconnect after resetting the holder.
         */
        suspend fun collectCoreEvents(
            coreEvents: Flow<CoreEvent>,
            holder: ResendHolder
        ) {
            // Suspends until the flow ends.
            coreEvents.collect(
                ResendEventCollector(holder)
            )
        }

        private class ResendEventCollector(
            private val holder: ResendHolder
        ) : FlowCollector<CoreEvent> {

            override suspend fun emit(value: CoreEvent) {
                handleEvent(value)
            }

            private suspend fun handleEvent(event: CoreEvent) {
                when (event) {
                    is PeerStateEvent -> {
                        when (event.state) {
                            PeerEventState.CONNECT -> {
                                sendEvents(holder)
                            }

                            else -> {}
                        }
                    }

                    is ReconnectEvent -> {
                        holder.resetAll()
                        sendEvents(holder)
                    }

                    else -> {}
                }
            }
        }

    }
}
