package com.lordera.mission

/**
 * Each constant carries a fixed integer code, read through actionCode.
 */
enum class AnarkyWaypointActionType(private val value: Int) {
    /**
     * Aircraft stays in hovering mode.
     */
    STAY(0),

    /**
     * Take a photo.
     */
    START_TAKE_PHOTO(1),

    /**
     * Start shooting video.
     */
    START_RECORD(2),

    /**
     * Stop shooting video.
     */
    STOP_RECORD(3),

    /**
     * Rotate the aircraft.
     */
    ROTATE_AIRCRAFT(4),

    /**
     * Rotate gimbal to desired angle.
     */
    GIMBAL_PITCH(5);

    val actionCode: Int
        get() = value
}
