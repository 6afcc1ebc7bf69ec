/*
 * Passes every event read from resendChannel, in order, to the holder's applyEvent.
 */
package com.lordera.telemetry

internal suspend fun applyResendEvents(resendHolder: ResendHolder) {
    for (event in resendChannel) {
        resendHolder.applyEvent(event)
    }
}
