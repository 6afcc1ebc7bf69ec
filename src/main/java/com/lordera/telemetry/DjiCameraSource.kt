package com.lordera.telemetry

import lordera.std.events.CoreEvent
import lordera.std.tools.LifecycleSupervisor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class DjiCameraSource(private val coreEvents: MutableSharedFlow<CoreEvent>) : LifecycleSupervisor(logger) {

    override fun onStart(scope: CoroutineScope) {
        logger.info("Start ...")
        // Child of scope: onStart returns at once, and the source stops when scope is cancelled.
        scope.launch {
            runCameraSource(events = coreEvents)
        }
    }

    override fun onDestroyed() {
        logger.info("Stop ...")
    }
}
