/*
 * Converts DJI SDK enum values into their proto-side counterparts, with one extension function per
 * SDK enum type. Each function is a single `when` expression that matches constants by identical
 * name on both sides. There is no shared state and no required call order. Most functions end in
 * an `else` branch that returns the target's UNKNOWN constant, so an SDK constant not listed here
 * degrades to UNKNOWN instead of failing. The flight-mode and vision-position functions have no
 * `else`, so they rely on Kotlin's exhaustiveness check over the enum they are compiled against.
 */
package com.lordera.telemetry

import lordera.proto.entity.dji.DjiAdsbRelativeDirection
import lordera.proto.entity.dji.DjiAdsbWarningLevel
import lordera.proto.entity.dji.DjiCompassSensorState
import lordera.proto.entity.dji.DjiDiagnosticType
import lordera.proto.entity.dji.DjiFlightModeM2
import lordera.proto.entity.dji.DjiImuCalibrationState
import lordera.proto.entity.dji.DjiImuSensorState
import lordera.proto.entity.dji.DjiObstacleSensorPosition
import lordera.proto.entity.dji.DjiSystemStatusWarningLevel

import dji.common.flightcontroller.CompassSensorState
import dji.common.flightcontroller.FlightMode
import dji.common.flightcontroller.VisionSensorPosition
import dji.common.flightcontroller.adsb.AirSenseDirection
import dji.common.flightcontroller.adsb.AirSenseWarningLevel
import dji.common.flightcontroller.imu.CalibrationState
import dji.common.flightcontroller.imu.SensorState
import dji.common.logics.warningstatuslogic.WarningStatusItem
import dji.sdk.base.DJIDiagnostics

/**
 * Maps each diagnostics category to the same-named proto constant. OTHER is a listed category and
 * stays OTHER, separate from the UNKNOWN fallback. The receiver type is non-null, so a nullable
 * SDK value must be checked before calling.
 */
fun DJIDiagnostics.DJIDiagnosticsType.toProtoDiagnosticType(): DjiDiagnosticType.Enum {
    return when(this) {
        DJIDiagnostics.DJIDiagnosticsType.OTHER -> DjiDiagnosticType.Enum.OTHER
        DJIDiagnostics.DJIDiagnosticsType.AIR1860 -> DjiDiagnosticType.Enum.AIR1860
        DJIDiagnostics.DJIDiagnosticsType.BATTERY -> DjiDiagnosticType.Enum.BATTERY
        DJIDiagnostics.DJIDiagnosticsType.CAMERA -> DjiDiagnosticType.Enum.CAMERA
        DJIDiagnostics.DJIDiagnosticsType.CENTER_BOARD -> DjiDiagnosticType.Enum.CENTER_BOARD
        DJIDiagnostics.DJIDiagnosticsType.ON_SCREEN_DISPLAY -> DjiDiagnosticType.Enum.ON_SCREEN_DISPLAY
        DJIDiagnostics.DJIDiagnosticsType.FLIGHT_CONTROLLER -> DjiDiagnosticType.Enum.FLIGHT_CONTROLLER
        DJIDiagnostics.DJIDiagnosticsType.GIMBAL -> DjiDiagnosticType.Enum.GIMBAL
        DJIDiagnostics.DJIDiagnosticsType.LIGHTBRIDGE -> DjiDiagnosticType.Enum.LIGHTBRIDGE
        DJIDiagnostics.DJIDiagnosticsType.REMOTE_CONTROLLER -> DjiDiagnosticType.Enum.REMOTE_CONTROLLER
        DJIDiagnostics.DJIDiagnosticsType.VISION -> DjiDiagnosticType.Enum.VISION
        DJIDiagnostics.DJIDiagnosticsType.RTK -> DjiDiagnosticType.Enum.RTK
        DJIDiagnostics.DJIDiagnosticsType.DEVICE_HEALTH_INFORMATION -> DjiDiagnosticType.Enum.DEVICE_HEALTH_INFORMATION
        else -> {
            DjiDiagnosticType.Enum.UNKNOWN
        }
    }
}

/**
 * Translates IMU calibration progress. NONE passes through as NONE, which keeps "no calibration"
 * distinct from the UNKNOWN used for unrecognised values.
 */
fun CalibrationState.toProtoImuCalibrationState(): DjiImuCalibrationState.Enum {
    return when(this) {
        CalibrationState.NONE -> DjiImuCalibrationState.Enum.NONE
        CalibrationState.CALIBRATING -> DjiImuCalibrationState.Enum.CALIBRATING
        CalibrationState.SUCCESSFUL -> DjiImuCalibrationState.Enum.SUCCESSFUL
        CalibrationState.FAILED -> DjiImuCalibrationState.Enum.FAILED
        else -> {
            DjiImuCalibrationState.Enum.UNKNOWN
        }
    }
}

/**
 * Maps the IMU sensor state by name. The three bias grades keep separate proto values, so
 * consumers can still tell them apart; e.g. SensorState.WARMING_UP becomes
 * DjiImuSensorState.Enum.WARMING_UP.
 */
fun SensorState.toProtoImuSensorState(): DjiImuSensorState.Enum {
    return when(this) {
        SensorState.DISCONNECTED -> DjiImuSensorState.Enum.DISCONNECTED
        SensorState.CALIBRATING -> DjiImuSensorState.Enum.CALIBRATING
        SensorState.CALIBRATION_FAILED -> DjiImuSensorState.Enum.CALIBRATION_FAILED
        SensorState.DATA_EXCEPTION -> DjiImuSensorState.Enum.DATA_EXCEPTION
        SensorState.WARMING_UP -> DjiImuSensorState.Enum.WARMING_UP
        SensorState.IN_MOTION -> DjiImuSensorState.Enum.IN_MOTION
        SensorState.NORMAL_BIAS -> DjiImuSensorState.Enum.NORMAL_BIAS
        SensorState.MEDIUM_BIAS -> DjiImuSensorState.Enum.MEDIUM_BIAS
        SensorState.LARGE_BIAS -> DjiImuSensorState.Enum.LARGE_BIAS
        else -> {
            DjiImuSensorState.Enum.UNKNOWN
        }
    }
}

/**
 * Converts the compass state one-to-one. The three modulus grades and both exception kinds stay
 * separate; e.g. CompassSensorState.SERIOUS_MODULUS becomes
 * DjiCompassSensorState.Enum.SERIOUS_MODULUS.
 */
fun CompassSensorState.toProtoCompassState(): DjiCompassSensorState.Enum {
    return when(this) {
        CompassSensorState.DISCONNECTED -> DjiCompassSensorState.Enum.DISCONNECTED
        CompassSensorState.CALIBRATING -> DjiCompassSensorState.Enum.CALIBRATING
        CompassSensorState.UNCALIBRATED -> DjiCompassSensorState.Enum.UNCALIBRATED
        CompassSensorState.DATA_EXCEPTION -> DjiCompassSensorState.Enum.DATA_EXCEPTION
        CompassSensorState.NORMAL_MODULUS -> DjiCompassSensorState.Enum.NORMAL_MODULUS
        CompassSensorState.WEAK_MODULUS -> DjiCompassSensorState.Enum.WEAK_MODULUS
        CompassSensorState.SERIOUS_MODULUS -> DjiCompassSensorState.Enum.SERIOUS_MODULUS
        CompassSensorState.CALIBRATION_FAILED -> DjiCompassSensorState.Enum.CALIBRATION_FAILED
        CompassSensorState.DIRECTION_EXCEPTION -> DjiCompassSensorState.Enum.DIRECTION_EXCEPTION
        else -> {
            DjiCompassSensorState.Enum.UNKNOWN
        }
    }
}

/**
 * Maps the AirSense direction onto eight compass points; e.g. AirSenseDirection.SOUTH_WEST becomes
 * DjiAdsbRelativeDirection.Enum.SOUTH_WEST. Anything outside those eight becomes UNKNOWN.
 */
fun AirSenseDirection.toProtoAdsbDirection(): DjiAdsbRelativeDirection.Enum {
    return when(this) {
        AirSenseDirection.NORTH -> DjiAdsbRelativeDirection.Enum.NORTH
        AirSenseDirection.NORTH_EAST -> DjiAdsbRelativeDirection.Enum.NORTH_EAST
        AirSenseDirection.EAST -> DjiAdsbRelativeDirection.Enum.EAST
        AirSenseDirection.SOUTH_EAST -> DjiAdsbRelativeDirection.Enum.SOUTH_EAST
        AirSenseDirection.SOUTH -> DjiAdsbRelativeDirection.Enum.SOUTH
        AirSenseDirection.SOUTH_WEST -> DjiAdsbRelativeDirection.Enum.SOUTH_WEST
        AirSenseDirection.WEST -> DjiAdsbRelativeDirection.Enum.WEST
        AirSenseDirection.NORTH_WEST -> DjiAdsbRelativeDirection.Enum.NORTH_WEST
        else -> {
            DjiAdsbRelativeDirection.Enum.UNKNOWN
        }
    }
}

/**
 * Passes the five numbered warning levels through by name, from LEVEL_0 to LEVEL_4. No meaning is
 * attached to the numbers, and any other value becomes UNKNOWN.
 */
fun AirSenseWarningLevel.toProtoAdsbWarningLevel(): DjiAdsbWarningLevel.Enum {
    return when(this) {
        AirSenseWarningLevel.LEVEL_0 -> DjiAdsbWarningLevel.Enum.LEVEL_0
        AirSenseWarningLevel.LEVEL_1 -> DjiAdsbWarningLevel.Enum.LEVEL_1
        AirSenseWarningLevel.LEVEL_2 -> DjiAdsbWarningLevel.Enum.LEVEL_2
        AirSenseWarningLevel.LEVEL_3 -> DjiAdsbWarningLevel.Enum.LEVEL_3
        AirSenseWarningLevel.LEVEL_4 -> DjiAdsbWarningLevel.Enum.LEVEL_4
        else -> {
            DjiAdsbWarningLevel.Enum.UNKNOWN
        }
    }
}

/**
 * Maps every flight mode to the proto constant with the identical name. FlightMode.UNKNOWN is an
 * explicit case here, not a fallback.
 */
fun FlightMode.toProtoFlightMode(): DjiFlightModeM2.Enum {
    // With no else branch, this when must list every FlightMode constant to compile. A constant
    // that only appears at runtime, from a different SDK build, throws
    // NoWhenBranchMatchedException.
    return when(this) {
        FlightMode.UNKNOWN -> DjiFlightModeM2.Enum.UNKNOWN
        FlightMode.MANUAL -> DjiFlightModeM2.Enum.MANUAL
        FlightMode.ATTI -> DjiFlightModeM2.Enum.ATTI
        FlightMode.ATTI_COURSE_LOCK -> DjiFlightModeM2.Enum.ATTI_COURSE_LOCK
        FlightMode.ATTI_HOVER -> DjiFlightModeM2.Enum.ATTI_HOVER
        FlightMode.HOVER -> DjiFlightModeM2.Enum.HOVER
        FlightMode.GPS_BLAKE -> DjiFlightModeM2.Enum.GPS_BLAKE
        FlightMode.GPS_ATTI -> DjiFlightModeM2.Enum.GPS_ATTI
        FlightMode.GPS_COURSE_LOCK -> DjiFlightModeM2.Enum.GPS_COURSE_LOCK
        FlightMode.GPS_HOME_LOCK -> DjiFlightModeM2.Enum.GPS_HOME_LOCK
        FlightMode.GPS_HOT_POINT -> DjiFlightModeM2.Enum.GPS_HOT_POINT
        FlightMode.ASSISTED_TAKEOFF -> DjiFlightModeM2.Enum.ASSISTED_TAKEOFF
        FlightMode.AUTO_TAKEOFF -> DjiFlightModeM2.Enum.AUTO_TAKEOFF
        FlightMode.AUTO_LANDING -> DjiFlightModeM2.Enum.AUTO_LANDING
        FlightMode.ATTI_LANDING -> DjiFlightModeM2.Enum.ATTI_LANDING
        FlightMode.GPS_WAYPOINT -> DjiFlightModeM2.Enum.GPS_WAYPOINT
        FlightMode.GO_HOME -> DjiFlightModeM2.Enum.GO_HOME
        FlightMode.CLICK_GO -> DjiFlightModeM2.Enum.CLICK_GO
        FlightMode.JOYSTICK -> DjiFlightModeM2.Enum.JOYSTICK
        FlightMode.GPS_ATTI_WRISTBAND -> DjiFlightModeM2.Enum.GPS_ATTI_WRISTBAND
        FlightMode.CINEMATIC -> DjiFlightModeM2.Enum.CINEMATIC
        FlightMode.ATTI_LIMITED -> DjiFlightModeM2.Enum.ATTI_LIMITED
        FlightMode.DRAW -> DjiFlightModeM2.Enum.DRAW
        FlightMode.GPS_FOLLOW_ME -> DjiFlightModeM2.Enum.GPS_FOLLOW_ME
        FlightMode.ACTIVE_TRACK -> DjiFlightModeM2.Enum.ACTIVE_TRACK
        FlightMode.TAP_FLY -> DjiFlightModeM2.Enum.TAP_FLY
        FlightMode.PANO -> DjiFlightModeM2.Enum.PANO
        FlightMode.FARMING -> DjiFlightModeM2.Enum.FARMING
        FlightMode.FPV -> DjiFlightModeM2.Enum.FPV
        FlightMode.GPS_SPORT -> DjiFlightModeM2.Enum.GPS_SPORT
        FlightMode.GPS_NOVICE -> DjiFlightModeM2.Enum.GPS_NOVICE
        FlightMode.CONFIRM_LANDING -> DjiFlightModeM2.Enum.CONFIRM_LANDING
        FlightMode.TERRAIN_FOLLOW -> DjiFlightModeM2.Enum.TERRAIN_FOLLOW
        FlightMode.PALM_CONTROL -> DjiFlightModeM2.Enum.PALM_CONTROL
        FlightMode.QUICK_SHOT -> DjiFlightModeM2.Enum.QUICK_SHOT
        FlightMode.TRIPOD -> DjiFlightModeM2.Enum.TRIPOD
        FlightMode.TRACK_SPOTLIGHT -> DjiFlightModeM2.Enum.TRACK_SPOTLIGHT
        FlightMode.MOTORS_JUST_STARTED -> DjiFlightModeM2.Enum.MOTORS_JUST_STARTED
        FlightMode.DETOUR -> DjiFlightModeM2.Enum.DETOUR
        FlightMode.TIME_LAPSE -> DjiFlightModeM2.Enum.TIME_LAPSE
        FlightMode.POI2 -> DjiFlightModeM2.Enum.POI2
        FlightMode.OMNI_MOVING -> DjiFlightModeM2.Enum.OMNI_MOVING
        FlightMode.ADSB_AVOIDING -> DjiFlightModeM2.Enum.ADSB_AVOIDING
        FlightMode.SMART_TRACK -> DjiFlightModeM2.Enum.SMART_TRACK
        // A constant added to FlightMode needs a line here and a same-named proto constant before
        // this file compiles again.
        FlightMode.MOTOR_STOP_LANDING -> DjiFlightModeM2.Enum.MOTOR_STOP_LANDING
    }
}

/**
 * Translates the system-status warning level. OFFLINE, GOOD, WARNING and ERROR map by name; any
 * other level becomes UNKNOWN.
 */
fun WarningStatusItem.WarningLevel.toProtoSystemStatusLevel(): DjiSystemStatusWarningLevel.Enum {
    return when(this) {
        WarningStatusItem.WarningLevel.OFFLINE -> DjiSystemStatusWarningLevel.Enum.OFFLINE
        WarningStatusItem.WarningLevel.GOOD -> DjiSystemStatusWarningLevel.Enum.GOOD
        WarningStatusItem.WarningLevel.WARNING -> DjiSystemStatusWarningLevel.Enum.WARNING
        WarningStatusItem.WarningLevel.ERROR -> DjiSystemStatusWarningLevel.Enum.ERROR
        else -> {
            DjiSystemStatusWarningLevel.Enum.UNKNOWN
        }
    }
}

/**
 * Maps the vision sensor position. Like the flight-mode mapping, it has no else and must cover
 * every VisionSensorPosition constant, so the SDK's own UNKNOWN is the only route to the proto
 * UNKNOWN.
 */
fun VisionSensorPosition.toProtoObstaclePosition(): DjiObstacleSensorPosition.Enum {
    return when(this) {
        VisionSensorPosition.NOSE -> DjiObstacleSensorPosition.Enum.NOSE
        VisionSensorPosition.TAIL -> DjiObstacleSensorPosition.Enum.TAIL
        VisionSensorPosition.RIGHT -> DjiObstacleSensorPosition.Enum.RIGHT
        VisionSensorPosition.LEFT -> DjiObstacleSensorPosition.Enum.LEFT
        VisionSensorPosition.UNKNOWN -> DjiObstacleSensorPosition.Enum.UNKNOWN
    }
}
