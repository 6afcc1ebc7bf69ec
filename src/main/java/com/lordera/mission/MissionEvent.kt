package com.lordera.mission

/**
 * A change of the current waypoint mission, told across the app.
 */
abstract class MissionEvent

/**
 * No mission is loaded.
 */
object NoMission : MissionEvent()

/**
 * A mission file was read: its name and waypoints, before any aircraft mission is built from it.
 */
data class GeometryMission(
    val name: String,
    val parsedWaypoints: ParsedWaypoints,
) : MissionEvent()

/**
 * The waypoints of a mission file and how their altitudes are meant.
 */
data class ParsedWaypoints(
    val waypoints: List<MissionWaypoint>,
    val altitudeMode: AltitudeMode,
)
