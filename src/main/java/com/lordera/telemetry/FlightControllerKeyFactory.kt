/*
 * Turns a key name into a DJI FlightControllerKey through FlightControllerKey.create, usable
 * wherever a String-to-key function is expected.
 */
package com.lordera.telemetry

import dji.keysdk.FlightControllerKey

internal object FlightControllerKeyFactory: Function1<String, FlightControllerKey> {

    override fun invoke(key: String): FlightControllerKey {
        return FlightControllerKey.create(key)
    }
}
