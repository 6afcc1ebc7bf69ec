/*
 * Extension on CoroutineScope that forwards the vehicle data and outgoing envelope flow to
 * handleGimbalEvents, with the receiver scope passed explicitly.
 */
package com.lordera.telemetry

import lordera.std.events.VehicleData
import com.lordera.messages.DataEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

fun CoroutineScope.gimbalLoop(
    vehicle: VehicleData,
    telemetryOut: MutableSharedFlow<DataEnvelope>,
) {
    handleGimbalEvents(this, vehicle, telemetryOut)
}
