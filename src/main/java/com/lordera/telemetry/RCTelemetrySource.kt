package com.lordera.telemetry

import lordera.std.events.CoreEvent
import lordera.std.tools.LifecycleSupervisor
import lordera.std.tools.getMachineUuid
import lordera.std.tools.logAndRethrow

import android.content.Context

import com.lordera.messages.DataEnvelope

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class RCTelemetrySource(private val context: Context,
    private val coreEvents: SharedFlow<CoreEvent>,
    private val telemetryChannel: MutableSharedFlow<DataEnvelope>) :
    LifecycleSupervisor(logger())
{
    /**
     * Read once at construction and reused by every scope this supervisor creates.
     */
    private val uuid: UUID = context.getMachineUuid()
    override fun onCreateScope(scope: CoroutineScope) {
        logger().info("Starting ...")
        // Holds up to 256 positions; when full, the oldest is dropped so sends never suspend.
        val locations = Channel<GeodeticPosition>(256, BufferOverflow.DROP_OLDEST)
        logAndRethrow(logger()) { context.launchGpsUpdates(locations) }
        // Fixes sent before this loop starts wait in the channel.
        scope.launch { startLoops(context, uuid, coreEvents, locations, telemetryChannel) }
    }
    override fun onDestroyed() { logger().info("Stopping ...") }
}
