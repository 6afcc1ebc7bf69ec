/*
 * Turns a key name into a DJI DiagnosticsKey through DiagnosticsKey.create, as a one-argument
 * function.
 */
package com.lordera.telemetry

import dji.keysdk.DiagnosticsKey

internal object DiagnosticsKeyFactory: Function1<String, DiagnosticsKey> {

    override fun invoke(key: String): DiagnosticsKey {
        return DiagnosticsKey.create(key)
    }
}
