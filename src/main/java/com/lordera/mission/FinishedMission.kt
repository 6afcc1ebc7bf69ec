package com.lordera.mission

/**
 * Indicates that a mission has finished, with an optional error.
 */
data class FinishedMission(
    val missionPlan: WaypointMissionInfo,
    val errorMessage: String? = null
) : MissionEvent()
