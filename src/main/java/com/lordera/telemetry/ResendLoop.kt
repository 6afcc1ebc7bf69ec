/*
 * Extension on CoroutineScope that passes itself and the core event flow to resendImportantData.
 */
package com.lordera.telemetry

import lordera.std.events.CoreEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

fun CoroutineScope.resendLoop(
    coreEvents: Flow<CoreEvent>
) {
    resendImportantData(this, coreEvents)
}
