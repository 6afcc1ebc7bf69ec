/*
 * Turns DJI SDK key values into DataEnvelope telemetry for the connected vehicle.
 * DjiTelemetrySource watches the core event stream. On each vehicle connect or vehicle-data change
 * it cancels and joins the running telemetry job, then starts runTelemetryLoops for the event's
 * vehicle; a reconnect only cancels it. Key-manager reads and change listeners push EventData into
 * file-level channels: gimbal attitude to its own channel, GPS altitude and home data to
 * drop-oldest channels that collectTimedEvents forwards into stateChannel, and battery,
 * diagnostics and flight-controller state straight into stateChannel. handleTelemetryEvents folds
 * each stateChannel event into at most one EntityValues message and copies live events to
 * resendChannel, while handleGimbalEvents emits one message per attitude reading.
 */
package com.lordera.telemetry

import lordera.std.events.VehicleDataChangedEvent
import lordera.std.events.CoreEvent
import lordera.std.events.ReconnectEvent
import lordera.std.events.VehicleConnectedEvent
import lordera.std.tools.LifecycleSupervisor
import com.lordera.messages.DataEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import lordera.proto.entity.EntityValues
import lordera.proto.entity.dji.DjiObstacleSensor1Sector
import lordera.proto.entity.dji.DjiObstacleSensor4Sector
import lordera.proto.entity.dji.DjiObstacleSensorInfrared
import lordera.proto.entity.dji.ValuesDji
import lordera.proto.enums.EntityType
import lordera.proto.enums.Platform
import lordera.proto.motion.Altitude
import lordera.proto.motion.Location
import lordera.proto.motion.Orientation
import lordera.proto.motion.Velocity
import lordera.std.events.VehicleData
import lordera.std.messaging.MessageEnvelopes
import lordera.std.tools.LazyBuilder
import lordera.std.tools.toProtoId
import lordera.std.tools.toProtoTimestamp
import dji.common.error.DJIError
import dji.common.flightcontroller.CompassState
import dji.common.flightcontroller.FlightMode
import dji.common.flightcontroller.GPSSignalLevel
import dji.common.flightcontroller.GoHomeAssessment
import dji.common.flightcontroller.RTKState
import dji.common.flightcontroller.VisionDetectionState
import dji.common.flightcontroller.adsb.AirSenseAirplaneState
import dji.common.flightcontroller.imu.IMUState
import dji.common.gimbal.Attitude
import dji.common.logics.warningstatuslogic.WarningStatusItem
import dji.common.model.LocationCoordinate2D
import dji.keysdk.AirLinkKey
import dji.keysdk.BatteryKey
import dji.keysdk.CameraKey
import dji.keysdk.DJIKey
import dji.keysdk.DiagnosticsKey
import dji.keysdk.FlightControllerKey
import dji.keysdk.GimbalKey
import dji.keysdk.callback.GetCallback
import dji.keysdk.callback.KeyListener
import dji.sdk.base.DJIDiagnostics
import dji.sdk.sdkmanager.DJISDKManager
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import mu.KotlinLogging

/**
 * Owns the per-vehicle telemetry job: a single collector over coreEvents starts, restarts or stops
 * it, and the aircraft callbacks object is built on the first vehicle event and cleared in
 * onDestroyed.
 */
class DjiTelemetrySource (
    private val coreEvents: SharedFlow<CoreEvent>,
    private val telemetryChannel: MutableSharedFlow<DataEnvelope>
) : LifecycleSupervisor(logger) {
    /**
     * Stays null until the first VehicleConnectedEvent or VehicleDataChangedEvent, so an
     * onDestroyed before any vehicle event clears nothing.
     */
    private var aircraftCallbacks: AircraftTelemetryCallbacks? = null

    override fun onCreateScope(scope: CoroutineScope) {
        logger.info("Starting ...")


        // Telemetry jobs are launched inside this collector, so they are its children and are
        // cancelled together with it.
        scope.launch {
            // Local to this collector, so AircraftTelemetryCallbacks is constructed at most once
            // per onCreateScope call, however many connect events arrive.
            var callbacksCreated = false
            // Job() starts out active, so the first connect or data-change event also takes the
            // cancel-and-join branch and logs a restart; cancelling this empty placeholder returns
            // at once.
            var telemetryJob: Job = Job()
            coreEvents.collect { event ->
                when (event) {
                    is VehicleConnectedEvent -> {

                        if (!callbacksCreated) {
                            aircraftCallbacks = AircraftTelemetryCallbacks()
                            callbacksCreated = true

                        }
                        if (telemetryJob.isActive) {
                            logger.info("Connection change, restart telemetry job")

                            // cancelAndJoin waits until the old job and all its child loops have
                            // finished, so old and new loops never read the file-level channels at
                            // the same time.
                            telemetryJob.cancelAndJoin();

                        }
                        // This launches the CHILD coroutine
                        telemetryJob = launch(Dispatchers.Default) {
                            // runTelemetryLoops launches its own coroutine inside this one, and
                            // the enclosing job stays active until that child ends; this is why
                            // cancelling telemetryJob also stops every loop.
                            runTelemetryLoops(this, event.vehicle, coreEvents, telemetryChannel)
                        }
                    }
                    is ReconnectEvent -> {
                        // Stops telemetry without restarting it; sending resumes only on the next
                        // VehicleConnectedEvent or VehicleDataChangedEvent.
                        if (telemetryJob.isActive) {
                            logger.info("Stop telemetry sending")
                            telemetryJob.cancelAndJoin();
                        }


                    }
                    is VehicleDataChangedEvent -> {
                        // Handled exactly like VehicleConnectedEvent: the event's vehicle replaces
                        // the one the running loops were built for.
                        if (!callbacksCreated) {
                            aircraftCallbacks = AircraftTelemetryCallbacks()
                            callbacksCreated = true
                        }
                        if (telemetryJob.isActive) {
                            logger.info("Connection change, restart telemetry job")
                            telemetryJob.cancelAndJoin();

                        }

                        // This launches the CHILD coroutine
                        telemetryJob = launch(Dispatchers.Default) {
                            runTelemetryLoops(this, event.vehicle, coreEvents, telemetryChannel)
                        }

                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Only the DJI listeners held by aircraftCallbacks are released here.
     */
    override fun onDestroyed() {
        logger.info("Stopping ...")
        // Clean up DJI listeners
        aircraftCallbacks?.clearCallbacks()
    }

}

/**
 * File-private logger, created on first use and shared by the class (it is passed to
 * LifecycleSupervisor) and by every top-level function below.
 */
private val logger by lazy { KotlinLogging.logger {} }

/**
 * Absolute GPS altitude updates. DROP_OLDEST discards the oldest entry when the buffer is full, so
 * trySendBlocking from a DJI listener never waits here.
 */
internal val altitudeChannel = Channel<EventData>(1024, BufferOverflow.DROP_OLDEST)
/**
 * Home location and takeoff-altitude updates, with the same drop-oldest rule as altitudeChannel.
 */
internal val homeChannel = Channel<EventData>(1024, BufferOverflow.DROP_OLDEST)
/**
 * No overflow policy is given, so it suspends when full: once 1024 events are buffered, send
 * suspends the forwarders and trySendBlocking blocks the DJI callback thread until
 * handleTelemetryEvents takes one.
 */
internal val stateChannel = Channel<EventData>(1024)
/**
 * Gimbal attitude only, read by handleGimbalEvents; drop-oldest keeps the newest 1024 readings if
 * the reader falls behind.
 */
private val gimbalChannel = Channel<EventData>(1024, BufferOverflow.DROP_OLDEST)
/**
 * Receives a copy of each non-replayed state event from handleTelemetryEvents; it holds 512 and
 * drops the oldest beyond that.
 */
internal val resendChannel = Channel<EventData>(512, BufferOverflow.DROP_OLDEST)

/**
 * The last satellite count seen by handleTelemetryEvents. WGS84 altitude and flight-state location
 * are only written while it is above zero, and it starts at 0, so both stay unset until a positive
 * count arrives.
 */
var satelliteCount = 0

/**
 * Launches all telemetry loops for the given vehicle as one job and returns it. Calls wrapped in
 * launch run concurrently as children. The unwrapped calls run in order in this body, so each must
 * return before the next starts. Cancelling the returned job cancels everything launched in it.
 */
internal fun runTelemetryLoops(scope: CoroutineScope, vehicle: VehicleData, coreEvents: Flow<CoreEvent>, telemetryOut: MutableSharedFlow<DataEnvelope>) = scope.launch {
    // main telemetry loop
    telemetryLoop(vehicle, telemetryOut)
    // vehicle envelope loop
    launch { telemetryEmitLoop(telemetryOut, vehicle) }
    // resend loop
    resendLoop(coreEvents)
    // timed events loop
    timedEventsLoop()
    // setup listeners
    launch { initializeKeyListeners() }
    // gimbal loop
    gimbalLoop(vehicle, telemetryOut)
    // camera loops
    launch { runCameraEvents(this, vehicle, telemetryOut) }
    cameraLoop(coreEvents)
}

/**
 * Registers every key of interest with the DJI key manager and routes each to a channel by kind of
 * data. Throws if the SDK has no key manager, which fails the coroutine that called it.
 */
private fun initializeKeyListeners() {
    val keyManager = DJISDKManager.getInstance().keyManager ?: throw Exception("Unexpected null KeyManager")

    // For each key it asks once for the current value and also subscribes to changes. The channel
    // therefore gets a starting value without waiting for the first change, and both paths send
    // EventData(key, value).
    fun listen(channel: Channel<EventData>, keyGetter: (String) -> DJIKey, listenKeys: List<String>) {
        for (key in listenKeys) {
            val djiKey = keyGetter(key)

            keyManager.getValue(djiKey, createGetCallback(key, channel))
            keyManager.addListener(djiKey, createKeyListener(key, channel))
        }
    }

    // Factories that turn a key name into a DJIKey for each SDK component; listen takes them as a
    // parameter, so one loop serves every component.
    val flightControllerKey = { key: String -> FlightControllerKey.create(key) }
    val gimbalKey = { key: String -> GimbalKey.create(key) }
    val batteryKey = { key: String -> BatteryKey.create(key) }
    val diagnosticsKey = { key: String -> DiagnosticsKey.create(key) }
    val cameraKey = { key: String -> CameraKey.create(key) }
    val lensKey = { key: String -> CameraKey.createLensKey(key, 0, 0) }

    // Attitude goes to gimbalChannel, so it is handled by handleGimbalEvents and is not folded
    // into EntityValues.
    listen(gimbalChannel, gimbalKey, listOf(GimbalKey.ATTITUDE_IN_DEGREES))

    // GPS altitude and home data go to their drop-oldest channels and reach stateChannel only
    // through collectTimedEvents.
    listen(
        altitudeChannel, flightControllerKey, listOf(
            FlightControllerKey.ABSOLUTE_GPS_ALTITUDE,
        )
    )

    listen(
        homeChannel, flightControllerKey, listOf(
            FlightControllerKey.HOME_LOCATION,
            FlightControllerKey.TAKEOFF_LOCATION_ALTITUDE,
        )
    )

    // Battery, system-status and flight-controller keys go straight into stateChannel.
    listen(
        stateChannel, batteryKey, listOf(
            BatteryKey.CHARGE_REMAINING_IN_PERCENT,
        )
    )

    listen(
        stateChannel, diagnosticsKey, listOf(
            DiagnosticsKey.SYSTEM_STATUS,
        )
    )

    listen(
        stateChannel, flightControllerKey, listOf(
            FlightControllerKey.ARE_MOTOR_ON,
            FlightControllerKey.SATELLITE_COUNT,
            FlightControllerKey.GPS_SIGNAL_LEVEL,
            FlightControllerKey.IS_FLYING,
            FlightControllerKey.IS_LANDING,
            FlightControllerKey.IS_GOING_HOME,
            FlightControllerKey.IS_HOME_LOCATION_SET,
            FlightControllerKey.FLIGHT_MODE,
            FlightControllerKey.ULTRASONIC_HEIGHT_IN_METERS,
            FlightControllerKey.GO_HOME_ASSESSMENT,
        )
    )

    // The same camera key set is registered in plain camera form and again in lens-key form;
    // listen is passed by reference so these keys reuse its get-and-subscribe logic.
    listenCameraKeys(::listen, cameraKey)
    listenCameraKeys(::listen, lensKey)
}

/**
 * Forwards altitude and home events into stateChannel from two concurrent coroutines. Any wait on
 * a full stateChannel therefore falls on these forwarders and not on the listener thread that
 * filled the drop-oldest channels. Each forwarder runs until its source channel closes or the job
 * is cancelled.
 */
internal fun collectTimedEvents(scope: CoroutineScope) = scope.launch {
    launch {
        for (event in altitudeChannel) {
            stateChannel.send(event)
        }
    }

    launch {
        for (event in homeChannel) {
            stateChannel.send(event)
        }
    }
}

/**
 * A null newValue sends nothing. trySendBlocking blocks the SDK callback thread only when the
 * target channel suspends on overflow, and its result is not checked.
 */
private fun createKeyListener(key: String, channel: Channel<EventData>): KeyListener {
    return KeyListener { _, newValue ->
        if (newValue != null) {
            channel.trySendBlocking(EventData(key, newValue))
        }
    }
}

/**
 * Both child coroutines share the one ResendHolder built here, so the replay side works from
 * whatever the recording side last stored.
 */
internal fun resendImportantData(scope: CoroutineScope, coreEvents: Flow<CoreEvent>) = scope.launch {
    // Each tracked key with its starting value. FLIGHT_STATE is a custom key, so its string form
    // is used, matching the string keys compared in handleTelemetryEvents.
    val holder = ResendHolder(
        mapOf(
            BatteryKey.CHARGE_REMAINING_IN_PERCENT to 0,
            FlightControllerKey.ARE_MOTOR_ON to false,
            FlightControllerKey.IS_FLYING to false,
            FlightControllerKey.IS_LANDING to false,
            FlightControllerKey.IS_GOING_HOME to false,
            FlightControllerKey.IS_HOME_LOCATION_SET to false,
            AirLinkKey.UPLINK_SIGNAL_QUALITY to 0,
            AirLinkKey.DOWNLINK_SIGNAL_QUALITY to 0,
            CustomEventKey.FLIGHT_STATE.toString() to null,
            FlightControllerKey.HOME_LOCATION to null,
            FlightControllerKey.FLIGHT_MODE to FlightMode.UNKNOWN,
            FlightControllerKey.GPS_SIGNAL_LEVEL to GPSSignalLevel.NONE,
            FlightControllerKey.SATELLITE_COUNT to 0
        )
    )

    launch {
        // remember the latest value of every important key
        applyResendEvents(holder)
    }

    launch {
        // replay the remembered values when a peer connects and after a reconnect
        ResendImportantData.collectCoreEvents(coreEvents, holder)
    }
}

/**
 * Puts the value fetched at registration into the channel. On failure only an error is logged, so
 * that key has no starting value until its listener fires.
 */
private fun createGetCallback(key: String, channel: Channel<EventData>): GetCallback {
    return object : GetCallback {
        override fun onSuccess(value: Any) {
            channel.trySendBlocking(EventData(key, value))
        }

        override fun onFailure(error: DJIError) {
            logger.error("Failed to get current value for key $key: ${error.errorCode}: ${error.description}")
        }
    }
}

/**
 * Consumes stateChannel until it closes and turns each event's key/value map into at most one
 * DataEnvelope holding EntityValues, with Altitude and ValuesDji nested when used. Dispatch is by
 * value type first, then by key; a known type under an unexpected key is logged through
 * warnUnexpectedKey and skipped.
 */
internal fun handleTelemetryEvents(scope: CoroutineScope, vehicle: VehicleData, telemetryOut: MutableSharedFlow<DataEnvelope>) = scope.launch {
    for (event in stateChannel) {
        // Events that are themselves replays are not copied back to resendChannel. Live events are
        // copied, and because resendChannel drops its oldest entry when full, this send never
        // waits.
        if (event.eventSource != EventSource.RESEND) {
            resendChannel.send(event)
        }

        // The builders are lazy: each is created only when a branch below uses it, and this later
        // decides whether anything is emitted.
        val values = LazyBuilder { EntityValues.newBuilder() }
        val valuesDji = LazyBuilder { ValuesDji.newBuilder() }
        val altitude = LazyBuilder { Altitude.newBuilder() }

        // All entries of one event end up in the same message; a key that arrives in several
        // events yields one message per event.
        for ((key, value) in event.dataMap) {
            when (value) {
                is Int -> {
                    // satelliteCount is updated here, so within one map it gates only the entries
                    // handled after this one; earlier entries used the previous count.
                    if (key == FlightControllerKey.SATELLITE_COUNT) {
                        values.builder.setSatelliteCount(value)
                        satelliteCount = value
                    } else if (key == BatteryKey.CHARGE_REMAINING_IN_PERCENT) {
                        // Converts percent to a fraction, so a charge of 75 becomes 0.75; the
                        // link-quality values below are scaled the same way.
                        values.builder.setBatteryLevel((value.toFloat()) / 100.0f)
                    } else if (key == AirLinkKey.UPLINK_SIGNAL_QUALITY) {
                        valuesDji.builder.setUplinkSignalQuality(value.toFloat() / 100.0f)
                    } else if (key == AirLinkKey.DOWNLINK_SIGNAL_QUALITY) {
                        valuesDji.builder.setDownlinkSignalQuality(value.toFloat() / 100.0f)
                    } else warnUnexpectedKey(key)
                }

                is Float -> {
                    if (key == FlightControllerKey.ABSOLUTE_GPS_ALTITUDE) {
                        // only if we have satellites
                        if (satelliteCount > 0) {
                            altitude.builder.setWgs84(value)
                        }
                    } else if (key == FlightControllerKey.TAKEOFF_LOCATION_ALTITUDE) {
                        altitude.builder.setAboveTakeoffLevel(value)
                    } else if (key == FlightControllerKey.ULTRASONIC_HEIGHT_IN_METERS) {
                        values.builder.setMeasuredDistanceDown(value)
                    } else warnUnexpectedKey(key)
                }

                is Boolean -> {
                    if (key == FlightControllerKey.ARE_MOTOR_ON) {
                        values.builder.setIsArmed(value)
                    } else if (key == FlightControllerKey.IS_FLYING) {
                        values.builder.setIsFlying(value)
                    } else if (key == FlightControllerKey.IS_LANDING) {
                        values.builder.setIsLanding(value)
                    } else if (key == FlightControllerKey.IS_GOING_HOME) {
                        values.builder.setIsGoingHome(value)
                    } else if (key == FlightControllerKey.IS_HOME_LOCATION_SET) {
                        valuesDji.builder.setIsHomeLocationSet(value)
                    } else warnUnexpectedKey(key)
                }

                is LocationCoordinate2D -> {
                    if (key == FlightControllerKey.HOME_LOCATION) {
                        // A home point with a NaN latitude or longitude is left out of the message
                        // entirely.
                        if (!value.latitude.isNaN() && !value.longitude.isNaN()) {
                            val homeLocation = Location.newBuilder().setLatitude(value.latitude).setLongitude(value.longitude).build()
                            values.builder.setHomeLocation(homeLocation)
                        }
                    } else warnUnexpectedKey(key)
                }

                is PosAttVelocity -> {
                    // The custom flight-state key carries position, attitude and velocity
                    // together. Position needs both a positive satelliteCount and non-NaN
                    // coordinates, while orientation, velocity and above-ground altitude are
                    // always set.
                    if (key == CustomEventKey.FLIGHT_STATE.toString()) {
                        if (satelliteCount > 0) {
                            if (!value.latitude.isNaN() && !value.longitude.isNaN()) {
                                val location = Location.newBuilder().setLatitude(value.latitude).setLongitude(value.longitude).build()
                                values.builder.setLocation(location)
                            }
                        }

                        values.builder.setOrientation(
                            Orientation.newBuilder().apply {
                                // Yaw fills the heading field; yaw, pitch and roll are each
                                // converted with toFloat.
                                headingDeg = value.yaw.toFloat()
                                pitchDeg = value.pitch.toFloat()
                                rollDeg = value.roll.toFloat()
                            }.build()
                        )
                        values.builder.setVelocity(
                            Velocity.newBuilder().apply {
                                // velX, velY and velZ are placed in the north, east and down
                                // fields without conversion.
                                north = value.velX
                                east = value.velY
                                down = value.velZ
                            }.build()
                        )

                        altitude.builder.setAboveGroundLevel(value.altitudeAgl)
                    } else {
                        warnUnexpectedKey(key)
                    }
                }

                is WarningStatusItem -> {
                    // WarningStatusItem and DJIDiagnostics both arrive under SYSTEM_STATUS and
                    // fill different ValuesDji fields. The DJIDiagnostics branch below drops other
                    // keys without a warning.
                    if (key == DiagnosticsKey.SYSTEM_STATUS) {
                        valuesDji.builder.setSystemStatusMessage(value.message)
                        valuesDji.builder.setIsSystemStatusUrgent(value.isUrgentMessage)
                        valuesDji.builder.setSystemStatusWarningLevel(value.warningLevel.toProtoSystemStatusLevel())
                    } else warnUnexpectedKey(key)
                }

                is DJIDiagnostics -> {
                    if (key == DiagnosticsKey.SYSTEM_STATUS) {
                        valuesDji.builder.setDiagnosticType(value.type.toProtoDiagnosticType())
                        valuesDji.builder.setDiagnosticComponentIndex(value.componentIndex)
                        valuesDji.builder.setDiagnosticCode(value.code)
                        valuesDji.builder.setDiagnosticReason(value.reason)
                        valuesDji.builder.setDiagnosticSolution(value.solution)
                    }
                }

                is GPSSignalLevel -> {
                    // Maps the signal level to a 0 to 1 quality: LEVEL_3 gives 0.6, NONE gives 0,
                    // and any level not listed is logged and also sent as 0.
                    if (key == FlightControllerKey.GPS_SIGNAL_LEVEL) {
                        valuesDji.builder.setGnssSignalQuality(
                            when (value) {
                                GPSSignalLevel.NONE -> 0.0f
                                GPSSignalLevel.LEVEL_0 -> 0.1f
                                GPSSignalLevel.LEVEL_1 -> 0.2f
                                GPSSignalLevel.LEVEL_2 -> 0.4f
                                GPSSignalLevel.LEVEL_3 -> 0.6f
                                GPSSignalLevel.LEVEL_4 -> 0.8f
                                GPSSignalLevel.LEVEL_5 -> 1.0f
                                else -> {
                                    logger.warn("Unexpected gps signal level: $value")
                                    0.0f
                                }
                            }
                        )
                    } else warnUnexpectedKey(key)
                }

                is IMUState -> {
                    if (key == FlightControllerKey.IMU_STATE) {
                        valuesDji.builder.setImuIndex(value.index)

                        // Each IMU sub-state is optional, and a null one leaves its ValuesDji
                        // field unset.
                        value.calibrationState?.let {
                            valuesDji.builder.setImuCalibrationState(it.toProtoImuCalibrationState())
                        }

                        value.gyroscopeState?.let {
                            valuesDji.builder.setImuGyroscopeState(it.toProtoImuSensorState())
                        }

                        value.accelerometerState?.let {
                            valuesDji.builder.setImuAccelerometerState(it.toProtoImuSensorState())
                        }
                    } else warnUnexpectedKey(key)
                }

                is AirSenseAirplaneState -> {
                    if (key == FlightControllerKey.AIR_SENSE_AIRPLANE_STATES) {
                        valuesDji.builder.setAdsbIcaoCode(value.code)
                        valuesDji.builder.setAdsbWarningLevel(value.warningLevel.toProtoAdsbWarningLevel())
                        valuesDji.builder.setAdsbRelativeDirection(value.relativeDirection.toProtoAdsbDirection())
                        valuesDji.builder.setAdsbHeadingDeg(value.heading)
                        valuesDji.builder.setAdsbDistance(value.distance)
                        valuesDji.builder.setAdsbLatitude(value.latitude)
                        valuesDji.builder.setAdsbLongitude(value.longitude)
                    } else warnUnexpectedKey(key)
                }

                is CompassState -> {
                    if (key == FlightControllerKey.COMPASS_STATE) {
                        valuesDji.builder.setCompassSensorState(value.sensorState.toProtoCompassState())
                    } else warnUnexpectedKey(key)
                }

                is FlightMode -> {
                    if (key == FlightControllerKey.FLIGHT_MODE) {
                        valuesDji.builder.setFlightModeM2(value.toProtoFlightMode())
                    } else warnUnexpectedKey(key)
                }

                is RTKState -> {
                    if (key == FlightControllerKey.RTK_STATE) {
                        valuesDji.builder.setIsRtkBeingUsed(value.isRTKBeingUsed)
                        valuesDji.builder.setIsRtkMaintainingAccuracy(value.isMaintainingPositionAccuracy)
                        valuesDji.builder.setRtkLocation(Location.newBuilder().setLatitude(value.mobileStationStandardDeviation.stdLatitude.toDouble()).setLongitude(value.mobileStationStandardDeviation.stdLongitude.toDouble()).build())
                        valuesDji.builder.setRtkAltitudeStd(value.mobileStationStandardDeviation.stdAltitude)
                    } else warnUnexpectedKey(key)
                }

                is GoHomeAssessment -> {
                    if (key == FlightControllerKey.GO_HOME_ASSESSMENT) {
                        valuesDji.builder.setRemainingFlightTimeSec(value.remainingFlightTime)
                        valuesDji.builder.setBatteryNeededToGoHomePrc(value.batteryPercentageNeededToGoHome)
                        valuesDji.builder.setBatteryNeededToLandPrc(value.batteryPercentageNeededToLandFromCurrentHeight)
                        valuesDji.builder.setMaxRadiusCanFlyAndGoHomeMtr(value.maxRadiusAircraftCanFlyAndGoHome)
                    } else warnUnexpectedKey(key)
                }

                is VisionDetectionState -> {
                    if (key == FlightControllerKey.VISION_DETECTION_STATE) {
                        // A positive single obstacle distance is reported as an infrared reading.
                        // Otherwise the sector list decides: one sector gives only a
                        // present/absent flag, four give four distances, any other count is
                        // logged, and a null list adds nothing.
                        if (value.obstacleDistanceInMeters > 0.0) {
                            val infraredBuilder = DjiObstacleSensorInfrared.newBuilder()
                            infraredBuilder.setPosition(value.position.toProtoObstaclePosition())
                            infraredBuilder.setDistanceMeters(value.obstacleDistanceInMeters)
                            valuesDji.builder.setObstacleSensorInfrared(infraredBuilder.build())
                        } else {
                            value.detectionSectors?.let {
                                when (it.size) {
                                    1 -> {
                                        val oneSector = DjiObstacleSensor1Sector.newBuilder()
                                        oneSector.setPosition(value.position.toProtoObstaclePosition())
                                        // Present means the sector's distance is above zero: 2.5 m
                                        // gives true and 0 gives false.
                                        oneSector.setObstaclePresent(it[0].obstacleDistanceInMeters > 0.0f)
                                        valuesDji.builder.setObstacleSensor1Sector(oneSector.build())
                                    }
                                    4 -> {
                                        val fourSector = DjiObstacleSensor4Sector.newBuilder()
                                        fourSector.setPosition(value.position.toProtoObstaclePosition())
                                        fourSector.setSector1DistanceMeters(it[0].obstacleDistanceInMeters)
                                        fourSector.setSector2DistanceMeters(it[1].obstacleDistanceInMeters)
                                        fourSector.setSector3DistanceMeters(it[2].obstacleDistanceInMeters)
                                        fourSector.setSector4DistanceMeters(it[3].obstacleDistanceInMeters)

                                        valuesDji.builder.setObstacleSensor4Sector(fourSector.build())
                                    }
                                    else -> {
                                        logger.warn("Unexpected sensor sector size: ${it.size}")
                                    }
                                }
                            }
                        }
                    } else warnUnexpectedKey(key)
                }

                else -> {
                    // Values of any other type are logged and skipped, and the builders they would
                    // have filled stay uncreated.
                    logger.warn("Unexpected value type: ${value.javaClass}")
                }
            }
        }

        val wrapper = LazyBuilder { DataEnvelope.newBuilder() }

        // Emits only if some branch touched a builder. For example, an event holding only
        // ABSOLUTE_GPS_ALTITUDE while satelliteCount is 0 touches none, so nothing is sent.
        if (values.isCreated() || altitude.isCreated() || valuesDji.isCreated()) {
            // Reading values.builder creates it even when only altitude or valuesDji data arrived,
            // so every emitted message carries the timestamp, vehicle id, entity type and
            // platform.
            values.builder.apply {
                timestamp = Instant.now().toProtoTimestamp()
                id = vehicle.id
                entityType = EntityType.UAV
                platform = Platform.DJI_M2

                if (altitude.isCreated()) {
                    setAltitude(altitude.builder.build())
                }

                if (valuesDji.isCreated()) {
                    setValuesDji(valuesDji.builder.build())
                }
            }

            // distribute values
            wrapper.builder.setEntityValues(values.builder.build())

            // emit
            telemetryOut.emit(wrapper.builder.build())
        }
    }
}

/**
 * Emits one message per gimbal attitude reading, under an id derived from the vehicle id.
 */
internal fun handleGimbalEvents(scope: CoroutineScope, vehicle: VehicleData, telemetryOut: MutableSharedFlow<DataEnvelope>) = scope.launch {
    val idSeed = "Dji.GimbalId-1-${vehicle.id}"
    // nameUUIDFromBytes is deterministic, so the same vehicle id always gives the same gimbal id,
    // including across telemetry job restarts.
    val id = UUID.nameUUIDFromBytes(idSeed.toByteArray()).toProtoId()

    for (event in gimbalChannel) {
        for ((key, value) in event.dataMap) {
            // Only Attitude values under ATTITUDE_IN_DEGREES are sent; anything else is logged and
            // skipped, and the loop goes on.
            if (value is Attitude) {
                if (key == GimbalKey.ATTITUDE_IN_DEGREES) {
                    val msg = MessageEnvelopes.create(id, vehicle.id, GimbalFiller(value))
                    telemetryOut.emit(msg)
                } else {
                    logger.warn("Unexpected key: $key")
                }
            } else {
                logger.warn("Unexpected value type: ${value.javaClass}")
            }
        }
    }
}

/**
 * Used when a value's type matched a branch but its key did not; it logs through this file's
 * logger.
 */
fun warnUnexpectedKey(key: String) {
    logger.warn("Unexpected key: $key")
}
