/*
 * Subscribes to the connected aircraft's SDK callbacks when constructed and forwards each reading
 * to stateChannel as an EventData, keyed by an SDK key or, for flight state, a custom key name.
 * Construction throws if there is no product, if it is not an Aircraft, or if it lacks a flight
 * controller, air link, battery or remote controller. RTK and the flight assistant may be null and
 * are then skipped. clearCallbacks undoes the registrations made in init, so call it before the
 * instance is dropped.
 */
package com.lordera.telemetry

import dji.common.flightcontroller.VisionSensorPosition
import dji.common.flightcontroller.rtk.ReferenceStationSource
import dji.keysdk.AirLinkKey
import dji.keysdk.BatteryKey
import dji.keysdk.DiagnosticsKey
import dji.keysdk.FlightControllerKey
import dji.sdk.flightcontroller.FlightAssistant
import dji.sdk.products.Aircraft
import dji.sdk.sdkmanager.DJISDKManager
import lordera.std.logging.LoggerFactory
import kotlinx.coroutines.channels.trySendBlocking

private val logger by lazy { LoggerFactory.logger {} }

class AircraftTelemetryCallbacks {
    var visionSensorPosition = VisionSensorPosition.UNKNOWN
    val aircraft: Aircraft =
        (DJISDKManager.getInstance().product ?: throw Exception("Unexpected null product"))
       .run { if (this is Aircraft) this else throw Exception("Not an Aircraft") }
    val flightController = aircraft.flightController ?: throw Exception("Unexpected null flight controller")
    val airLink = aircraft.airLink ?: throw Exception("Unexpected null air link")
    val battery = aircraft.battery ?: throw Exception("Unexpected null battery")
    val remoteController = aircraft.remoteController ?:
            throw Exception("Unexpected null remote controller")
    val flightAssistant: FlightAssistant? = flightController.flightAssistant

    /**
     * Passes null to each setter that init registered, including the optional RTK and flight
     * assistant ones. The remote controller has no callback to clear, and the RTK reference
     * station source stays as set.
     */
    fun clearCallbacks() {
        aircraft.setDiagnosticsInformationCallback(null)
        flightController.setASBInformationCallback(null)
        flightController.setIMUStateCallback(null)
        flightController.compass.setCompassStateCallback(null)
        flightController.setGravityCenterStateCallback(null)
        flightController.setStateCallback(null)
        airLink.setDownlinkSignalQualityCallback(null)
        airLink.setUplinkSignalQualityCallback(null)
        battery.setStateCallback(null)
        flightController.rtk?.setStateCallback(null)
        flightAssistant?.setVisionDetectionStateUpdatedCallback(null)
    }

    init {
        // This flag is captured by the battery callback. Only the first state update sends the
        // charge percentage, and later updates are ignored.
        var initialBatterySent = false
        battery.setStateCallback {
            if (!initialBatterySent) {
                stateChannel.trySendBlocking(EventData(BatteryKey.CHARGE_REMAINING_IN_PERCENT, it.chargeRemainingInPercent))
                initialBatterySent = true
            }
        }

        airLink.setUplinkSignalQualityCallback {
            stateChannel.trySendBlocking(EventData(AirLinkKey.UPLINK_SIGNAL_QUALITY, it))
        }

        airLink.setDownlinkSignalQualityCallback {
            stateChannel.trySendBlocking(EventData(AirLinkKey.DOWNLINK_SIGNAL_QUALITY, it))
        }

        flightController.setGravityCenterStateCallback { state ->
            logger.info("Gravity center state ${state.calibrationState}")
        }

        // Compass states with a null sensorState are dropped.
        flightController.compass.setCompassStateCallback() { state ->
            if (state.sensorState != null) stateChannel.trySendBlocking(EventData(FlightControllerKey.COMPASS_STATE, state))
        }

        // IMU states with a negative index are dropped.
        flightController.setIMUStateCallback { state ->
            if (state.index >= 0) stateChannel.trySendBlocking(EventData(FlightControllerKey.IMU_STATE, state))
        }

        // Each airplane in one ASB report becomes its own event.
        flightController.setASBInformationCallback { airInfo ->
            for (airSense in airInfo.airplaneStates) {
                stateChannel.trySendBlocking(EventData(FlightControllerKey.AIR_SENSE_AIRPLANE_STATES, airSense))
            }
        }

        flightController.setStateCallback { state ->
            val location = state.aircraftLocation
            val attitude = state.attitude
            // The key is the string form of the custom key rather than an SDK key object.
            val key = CustomEventKey.FLIGHT_STATE.toString()
            val value = PosAttVelocity(
                location.latitude,
                location.longitude,
                location.altitude,
                attitude.yaw,
                attitude.pitch,
                attitude.roll,
                state.velocityX,
                state.velocityY,
                state.velocityZ
            )
            stateChannel.trySendBlocking(EventData(key, value))
        }

        aircraft.setDiagnosticsInformationCallback { data ->
            for (diagnostic in data) {
                stateChannel.trySendBlocking(EventData(DiagnosticsKey.SYSTEM_STATUS, diagnostic))
            }
        }
        // Selects the custom network reference source before registering the RTK state callback.
        flightController.rtk?.setReferenceStationSource(ReferenceStationSource.CUSTOM_NETWORK_SERVICE) {
            // the result of selecting the reference station source is ignored
        }
        flightController.rtk?.setStateCallback {
            stateChannel.trySendBlocking(EventData(FlightControllerKey.RTK_STATE, it))
        }
        // This map stores the last send time for each sensor position. A position with no entry
        // counts as 0, so its first update is always sent.
        val visionSensorPositionTimes = mutableMapOf<VisionSensorPosition, Long>()
        val visionSendInterval = 100L
        flightAssistant?.setVisionDetectionStateUpdatedCallback {
            val now = System.currentTimeMillis()
            // A strict comparison is used. For example, after a send at 1000 ms, an update at 1080
            // or 1100 is dropped and one at 1101 is sent.
            if ((now - (visionSensorPositionTimes[it.position] ?: 0)) > visionSendInterval) {
                stateChannel.trySendBlocking(EventData(FlightControllerKey.VISION_DETECTION_STATE, it))
                visionSensorPositionTimes[it.position] = now
            }

        }
    }
}
