/*
 * Exposes camera event handling as a suspend function that hands the vehicle and telemetry flow to
 * the scope's handleCameraEvents.
 */
package com.lordera.telemetry

import lordera.std.events.VehicleData

import com.lordera.messages.DataEnvelope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun runCameraEvents(scope: CoroutineScope, vehicle: VehicleData,  telemetryOut: MutableSharedFlow<DataEnvelope>) {
    scope.handleCameraEvents(vehicle, telemetryOut)
}
