package com.lordera.mission

/**
 * Indicates that a mission has just been planned.
 */
data class PlannedMission(
    val missionPlan: WaypointMissionInfo
) : MissionEvent()
