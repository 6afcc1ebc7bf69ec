/*
 * Hands out a new Altitude builder each time it is invoked.
 */
package com.lordera.telemetry

import lordera.proto.motion.Altitude

internal object AltitudeBuilderFactory: Function0<Altitude.Builder> {

    override fun invoke(): Altitude.Builder {
        return Altitude.newBuilder()
    }
}
