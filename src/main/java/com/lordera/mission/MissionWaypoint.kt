package com.lordera.mission

/**
 * The definition of a waypoint.
 */
data class MissionWaypoint(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val heading: Float?,
    val curveSize: Float?,
    val rotationDirection: Int?,
    val gimbalMode: Int?,
    val gimbalPitchAngle: Float?,
    val altitudeMode: Int?,
    val speed: Float?,
    val photoTimeInterval: Float?,
    val photoDistanceInterval: Float?,
    val actions: ArrayList<AnarkyWaypointAction>?
)
