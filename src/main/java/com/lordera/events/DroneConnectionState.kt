/*
 * Two connection states that the vehicle polling loop switches between.
 */
package com.lordera.events

enum class DroneConnectionState {
    DISCONNECTED,
    CONNECTED,
    ;
}
