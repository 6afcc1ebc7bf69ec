/*
 * Turns a key name into a DJI BatteryKey through BatteryKey.create.
 */
package com.lordera.telemetry

import dji.keysdk.BatteryKey

internal object BatteryKeyFactory: Function1<String, BatteryKey>  {

    override fun invoke(key: String): BatteryKey {
        return BatteryKey.create(key)
    }
}
