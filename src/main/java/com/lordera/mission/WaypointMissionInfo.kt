package com.lordera.mission

import lordera.proto.id.Id
import lordera.std.tools.toProtoId
import dji.common.mission.waypoint.WaypointExecutionProgress
import dji.common.mission.waypoint.WaypointMission
import dji.common.mission.waypoint.WaypointMissionState
import java.util.UUID

/**
 * Data class capturing current waypoint mission configuration and state.
 */
data class WaypointMissionInfo(
    val missionName: String?,
    val waypointMission: WaypointMission,
    val state: WaypointMissionState = WaypointMissionState.UNKNOWN,
    val progress: WaypointExecutionProgress? = null
) {
    /**
     * This is not unique, serves to identify a specific mission based on
     * several fields.
     */
    val missionId: Id = UUID.nameUUIDFromBytes(
        "WaypointMission-$missionName-${waypointMission.waypointList.size}-${waypointMission.waypointList.firstOrNull()?.coordinate}-${waypointMission.waypointList.lastOrNull()?.coordinate}"
        .toByteArray()
    ).toProtoId()

    /**
     * Prints as WaypointMission and omits missionId. missionId is not a constructor property, so
     * data-class equals ignores it. copy recomputes it from the copied name and waypoints, and
     * state or progress never change it.
     */
    override fun toString(): String =
        "WaypointMission(name=$missionName, djiMission=$waypointMission, state=$state, progress=$progress)"
}
