/*
 * Turns a key name into a DJI GimbalKey through GimbalKey.create.
 */
package com.lordera.telemetry

import dji.keysdk.GimbalKey

internal object GimbalKeyFactory: Function1<String, GimbalKey> {

    override fun invoke(key: String): GimbalKey {
        return GimbalKey.create(key)
    }
}
