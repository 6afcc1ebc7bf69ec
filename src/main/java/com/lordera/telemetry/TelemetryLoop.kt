/*
 * Extension on CoroutineScope that hands the vehicle data, the outgoing envelope flow and itself
 * to handleTelemetryEvents.
 */
package com.lordera.telemetry

import lordera.std.events.VehicleData
import com.lordera.messages.DataEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

fun CoroutineScope.telemetryLoop(
    vehicle: VehicleData,
    telemetryOut: MutableSharedFlow<DataEnvelope>,
) {
    handleTelemetryEvents(this, vehicle, telemetryOut)
}
