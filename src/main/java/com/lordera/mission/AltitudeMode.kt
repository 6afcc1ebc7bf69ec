package com.lordera.mission

/**
 * Determine the meaning of the altitude value.
 */
enum class AltitudeMode {
    /**
     * Waypoints built from a plan in this mode get altitude 0.
     */
    NO_ALTITUDE,

    /**
     * The waypoint altitude specifies the altitude above mean sea level.
     */
    ABOVE_MEAN_SEA_LEVEL,

    /**
     * The waypoint altitude specifies the altitude above ground level.
     */
    ABOVE_GROUND_LEVEL
}
