/*
 * Turns a key name into a CameraKey tied to the zoom lens type, using index 0, through
 * CameraKey.createLensKey.
 */
package com.lordera.telemetry

import dji.common.camera.SettingsDefinitions
import dji.keysdk.CameraKey

internal object LensKeyFactory: Function1<String, CameraKey> {

    override fun invoke(key: String): CameraKey {
        return CameraKey.createLensKey(key, 0, SettingsDefinitions.LensType.ZOOM.value())
    }
}
