/*
 * Periodically converts the vehicle data into an envelope with a fixed platform and emits it on
 * the shared flow.
 */
package com.lordera.telemetry

import lordera.proto.enums.Platform
import lordera.std.events.VehicleData
import com.lordera.messages.DataEnvelope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.time.Duration.Companion.seconds

/**
 * Emits the vehicle's envelope every two seconds, forever.
 */
suspend fun telemetryEmitLoop(
    telemetryOut: MutableSharedFlow<DataEnvelope>,
    vehicle: VehicleData,
) {
    while (true) {
        telemetryOut.emit(vehicle.toEnvelope(Platform.DJI_M2))

        // Waiting after emit makes each period two seconds plus the emit time.
        delay(2.seconds)
    }
}
