/*
 * Lazily builds one shared Keys instance, then creates the mission-state-change key from it.
 */
package com.lordera.event

import dji.ux.beta.core.communication.UXKey

val keysLazy = lazy {
    Keys()
}

fun getKeys(): Keys {
    return keysLazy.value
}

val missionStateChangeKey: UXKey = getKeys().createKey(Keys.MISSION_STATE_CHANGE)
