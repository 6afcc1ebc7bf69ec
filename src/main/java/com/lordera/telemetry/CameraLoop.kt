/*
 * Extension on CoroutineScope that hands the core event flow to resendCameraData unchanged.
 */
package com.lordera.telemetry

import lordera.std.events.CoreEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

fun CoroutineScope.cameraLoop(
    coreEvents: Flow<CoreEvent>
) {
    resendCameraData(coreEvents)
}
