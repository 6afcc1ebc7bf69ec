/*
 * Turns a key name into a DJI CameraKey through CameraKey.create.
 */
package com.lordera.telemetry

import dji.keysdk.CameraKey

internal object CameraKeyFactory: Function1<String, CameraKey> {

    override fun invoke(key: String): CameraKey {
        return CameraKey.create(key)
    }
}
