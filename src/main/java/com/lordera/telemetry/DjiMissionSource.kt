/*
 * Runs handleWaypointEvents in one background coroutine on the default dispatcher, reading the
 * core event stream and writing to the mission event flow and the telemetry output. Both lifecycle
 * hooks otherwise only log.
 */
package com.lordera.telemetry

import lordera.std.events.CoreEvent
import lordera.std.tools.LifecycleSupervisor
import com.lordera.messages.DataEnvelope
import com.lordera.mission.MissionEvent
import lordera.std.logging.LoggerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

private val logger by lazy { LoggerFactory.logger {} }

class DjiMissionSource (
    private val missionEvents: MutableSharedFlow<MissionEvent>,
    private val coreEvents: SharedFlow<CoreEvent>,
    private val telemetryChannel: MutableSharedFlow<DataEnvelope>
) : LifecycleSupervisor(logger) {

    override fun onCreateScope(scope: CoroutineScope) {
        logger.info("Starting ...")

        // The loop is launched in the supervisor's scope, so its lifetime follows that scope and
        // not onDestroyed.
        scope.launch(Dispatchers.Default) {
            handleWaypointEvents(coreEvents, missionEvents, telemetryChannel)
        }
    }

    override fun onDestroyed() {
        logger.info("Stopping ...")
    }

}
