package com.lordera.events

import lordera.std.events.CoreEvent
import lordera.std.tools.LifecycleSupervisor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

class VehicleSource(private val coreEvents: MutableSharedFlow<CoreEvent>) : LifecycleSupervisor(logger) {

    override fun onStart(scope: CoroutineScope) {
        logger.info("Start ...")

        scope.launch {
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
