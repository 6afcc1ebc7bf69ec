package com.lordera.telemetry

import lordera.std.events.ConnectionChangeEvent
import lordera.std.events.CoreEvent
import lordera.std.events.ReconnectEvent
import lordera.std.events.VehicleConnectedEvent
import lordera.std.tools.LifecycleSupervisor
import com.lordera.messages.DataEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class DjiTelemetrySource (
    private val coreEvents: SharedFlow<CoreEvent>,
    private val telemetryChannel: MutableSharedFlow<DataEnvelope>
) : LifecycleSupervisor(getTelemetryLogger()) {
    private var job2: AircraftTelemetryCallbacks? = null

    override fun onCreateScope(scope: CoroutineScope) {
        getTelemetryLogger().info("Starting ...")

        // Initialize the key listeners for this scope
        startKeyListeners()


        scope.launch {
            var jobCreated = false
            // Placeholder so the cancel check needs no null test; a fresh Job() is active, so the
            // first connect event cancels it and logs a restart before launching.
            var telemetryJob: Job = Job()
            coreEvents.collect { event ->
                when (event) {
                    is VehicleConnectedEvent -> {

                        // Callbacks are created once per collector; later connect events reuse
                        // them, and onDestroyed clears them.
                        if (!jobCreated) {
                            job2 = AircraftTelemetryCallbacks()
                            jobCreated = true

                        }
                        if (telemetryJob.isActive) {
                            getTelemetryLogger().info("Connection change, restart telemetry job")

                            // Waits for the old loop to finish so two loops never publish to
                            // telemetryChannel at once.
                            telemetryJob.cancelAndJoin();

                        }
                        // This launches the CHILD coroutine
                        telemetryJob = launch(Dispatchers.Default) {
                            // The loop runs in a child of the collecting coroutine, so cancelling
                            // the scope stops it too.
                            launchRunTelemetryLoops(this, event.vehicleData(), coreEvents, telemetryChannel)
                        }
                    }
                    is ReconnectEvent -> {
                        // Stops telemetry without restarting it; sending resumes only on the next
                        // VehicleConnectedEvent or ConnectionChangeEvent.
                        if (telemetryJob.isActive) {
                            getTelemetryLogger().info("Stop telemetry sending")
                            telemetryJob.cancelAndJoin();
                        }


                    }
                    is ConnectionChangeEvent -> {
                        if (!jobCreated) {
                            job2 = AircraftTelemetryCallbacks()
                            jobCreated = true
                        }
                        if (telemetryJob.isActive) {
                            getTelemetryLogger().info("Connection change, restart telemetry job")
                            telemetryJob.cancelAndJoin();

                        }

                        // This launches the CHILD coroutine
                        telemetryJob = launch(Dispatchers.Default) {
                            launchRunTelemetryLoops(this, event.vehicleData(), coreEvents, telemetryChannel)
                        }

                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onDestroyed() {
        getTelemetryLogger().info("Stopping ...")
        // Clean up DJI listeners
        job2?.clearCallbacks()
    }

}
