package com.lordera.mission

/**
 * Indicates that a mission is now in the executable state.
 */
data class ExecutableMission(
    val missionPlan: WaypointMissionInfo
) : MissionEvent()
