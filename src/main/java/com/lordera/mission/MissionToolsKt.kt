/*
 * Converts a GeometryMission's parsed waypoints into a DJI WaypointMission. The builder first gets
 * fixed mission-wide settings. Each waypoint is then built from its coordinates and altitude,
 * given any optional fields that are set and its mapped actions, and added in input order before
 * the mission is built and returned.
 */
@file:JvmName("MissionToolsKt")

package com.lordera.mission

import lordera.std.logging.LoggerFactory
import dji.common.mission.waypoint.Waypoint
import dji.common.mission.waypoint.WaypointAction
import dji.common.mission.waypoint.WaypointActionType
import dji.common.mission.waypoint.WaypointMission
import dji.common.mission.waypoint.WaypointMissionFinishedAction
import dji.common.mission.waypoint.WaypointMissionFlightPathMode
import dji.common.mission.waypoint.WaypointMissionHeadingMode
import kotlin.math.roundToInt

private val logger by lazy { LoggerFactory.logger {} }

fun createWaypointMission(geometry: GeometryMission): WaypointMission {
    val builder = WaypointMission.Builder().apply {
        finishedAction(WaypointMissionFinishedAction.NO_ACTION)
        headingMode(WaypointMissionHeadingMode.AUTO)
        flightPathMode(WaypointMissionFlightPathMode.CURVED)
        maxFlightSpeed(10f)
        autoFlightSpeed(1f)
    }
    for (waypointData in geometry.parsedWaypoints.waypoints) {
        val waypoint = Waypoint(
            waypointData.latitude,
            waypointData.longitude,
            when (geometry.parsedWaypoints.altitudeMode) {
                // Both altitude modes pass the stored value through unchanged; only NO_ALTITUDE
                // replaces it with 0.
                AltitudeMode.ABOVE_GROUND_LEVEL -> waypointData.altitude.toFloat()
                AltitudeMode.ABOVE_MEAN_SEA_LEVEL -> waypointData.altitude.toFloat()
                AltitudeMode.NO_ALTITUDE -> 0f
            }
        )

        // Null optional fields are skipped, so the waypoint keeps the SDK's default for them.
        waypointData.curveSize?.let {
            waypoint.cornerRadiusInMeters = it
        }
        waypointData.heading?.let {
            // The heading is rounded to the nearest whole number, so 89.5 becomes 90.
            waypoint.heading = it.roundToInt()
        }
        waypointData.gimbalPitchAngle?.let {
            waypoint.gimbalPitch = it
            // Pitch rotation is a mission-wide builder setting, so one waypoint with a pitch angle
            // turns it on for the whole mission.
            builder.setGimbalPitchRotationEnabled(true)
        }
        waypointData.speed?.let {
            waypoint.speed = it
        }
        waypointData.photoTimeInterval?.let {
            waypoint.shootPhotoTimeInterval = it
        }
        waypointData.photoDistanceInterval?.let {
            waypoint.shootPhotoDistanceInterval = it
        }
        // Each action type maps to the DJI type of the same name, and its parameter is passed
        // unchanged.
        waypointData.actions?.forEach {
            waypoint.waypointActions.add(
                WaypointAction(
                    when (it.type) {
                        AnarkyWaypointActionType.STAY -> WaypointActionType.STAY
                        AnarkyWaypointActionType.START_TAKE_PHOTO -> WaypointActionType.START_TAKE_PHOTO
                        AnarkyWaypointActionType.START_RECORD -> WaypointActionType.START_RECORD
                        AnarkyWaypointActionType.STOP_RECORD -> WaypointActionType.STOP_RECORD
                        AnarkyWaypointActionType.ROTATE_AIRCRAFT -> WaypointActionType.ROTATE_AIRCRAFT
                        AnarkyWaypointActionType.GIMBAL_PITCH -> WaypointActionType.GIMBAL_PITCH
                    },
                    it.param
                )
            )
        }
        builder.addWaypoint(waypoint)
        logger.debug("Added waypoint $waypoint")
    }
    val mission = builder.build()
    return mission
}
