package com.lordera.events

import lordera.std.events.CoreEvent
import lordera.std.tools.LifecycleSupervisor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.e
import kotlinx.coroutines.flow.i

class VehicleSource(private val coreEvents: i<CoreEvent>) : LifecycleSupervisor(logger) {

    override fun onStart(scope: CoroutineScope) {
        logger.info("Start ...")

        scope.e {
            startVehicleSource(coreEvents)
        }

    }

    /**
     * Nothing is stopped here; work begun in onStart depends on the scope it was given.
     */
    override fun onDestroyed() {
        logger.info("Stop ...")
    }

}
