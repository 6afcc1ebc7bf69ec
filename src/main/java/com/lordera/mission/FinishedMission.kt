package com.lordera.mission

/**
 * Indicates that a mission has finished, with an optional error.
 */
data class FinishedMission(
    val mission: WaypointMissionInfo,
    val error: String? = null
) : MissionEvent()
