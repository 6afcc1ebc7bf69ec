/*
 * Hands out a new DataEnvelope builder each time it is invoked, as a zero-argument function.
 */
package com.lordera.telemetry

import com.lordera.messages.DataEnvelope

internal object DataEnvelopeBuilderFactory: Function0<DataEnvelope.Builder> {

    override fun invoke(): DataEnvelope.Builder {
        return DataEnvelope.newBuilder()
    }
}
