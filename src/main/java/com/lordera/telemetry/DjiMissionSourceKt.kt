/*
 * Turns waypoint-mission lifecycle events and peer or vehicle connection events into mission
 * telemetry envelopes. handleWaypointEvents merges both input flows and keeps the current vehicle,
 * the last mission event and the current mission as local state. It dispatches each event to a
 * send helper, which builds a mission-state, progress, error or chunked-points envelope and emits
 * it on telemetryOut. Every helper first passes its mission through currentMission, so a null
 * mission logs a warning and emits nothing.
 */
package com.lordera.telemetry

import lordera.proto.id.Id
import lordera.std.events.CoreEvent
import lordera.std.events.PeerEventState
import lordera.std.events.PeerStateEvent
import lordera.std.events.ReconnectEvent
import lordera.std.events.VehicleConnectedEvent
import lordera.std.events.VehicleData
import lordera.std.logging.LoggerFactory
import lordera.std.messaging.Envelopes

import com.lordera.messages.DataEnvelope
import com.lordera.messages.mission.Mission
import com.lordera.messages.mission.Points
import com.lordera.mission.ExecutableMission
import com.lordera.mission.FinishedMission
import com.lordera.mission.GeometryMission
import com.lordera.mission.MissionEvent
import com.lordera.mission.NoMission
import com.lordera.mission.PlannedMission
import com.lordera.mission.WaypointMissionInfo

import dji.common.mission.waypoint.Waypoint
import dji.common.mission.waypoint.WaypointActionType
import dji.common.mission.waypoint.WaypointMissionExecuteState
import dji.common.mission.waypoint.WaypointMissionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flattenMerge
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

import mu.KLogger

/**
 * Created lazily on first use, which is the first warning about a missing mission.
 */
private val logger: KLogger by lazy {
  LoggerFactory.logger { }
}

internal fun CoroutineScope.handleWaypointEvents(
  coreEvents: Flow<CoreEvent>,
  missionEvents: MutableSharedFlow<MissionEvent>,
  telemetryOut: MutableSharedFlow<DataEnvelope>
): Job = launch {

  // flattenMerge collects both flows concurrently, so core and mission events interleave in
  // arrival order with no ordering between the two sources.
  val mergedEvents = flowOf(coreEvents, missionEvents).flattenMerge()

  // These vars are read and written only inside the collect lambda, which runs one event at a
  // time, so the handlers see consistent state without locking.
  var currentVehicle: VehicleData? = null
  var lastMissionEvent: MissionEvent? = null
  var currentMission: WaypointMissionInfo? = null

  mergedEvents.collect { event ->
    when (event) {
      is VehicleConnectedEvent -> {
        currentVehicle = event.vehicle
      }

      is ReconnectEvent -> {
        // Clearing the vehicle makes later envelopes omit the vehicle id fields until the next
        // VehicleConnectedEvent.
        currentVehicle = null
      }

      is PeerStateEvent -> {
        when (event.state) {
          PeerEventState.CONNECT -> {
            // The replayed event goes back into missionEvents, which is also merged input, so it
            // passes through this collector again. For a PlannedMission, for example, that resends
            // the PLANNING state and the geometry. tryEmit does not suspend; if the shared flow
            // cannot take the event without suspending, the event is dropped.
            lastMissionEvent?.let { missionEvents.tryEmit(it) }
            sendMissionGeometry(currentMission, telemetryOut, currentVehicle)
          }
          else -> { /* Do nothing */
          }
        }
      }

      is GeometryMission -> {
        // A geometry event only updates lastMissionEvent and sends no telemetry here, so a peer
        // CONNECT can replay it.
        lastMissionEvent = event
      }

      is NoMission -> {
        lastMissionEvent = event
        // The UNKNOWN state is sent before currentMission is cleared because the helper needs the
        // mission id. With the order reversed, the helper would only log a warning.
        sendStateChange(currentMission, telemetryOut, currentVehicle, Mission.MissionState.UNKNOWN)
        currentMission = null
      }

      is PlannedMission -> {
        lastMissionEvent = event
        currentMission = event.missionPlan
        sendStateChange(currentMission, telemetryOut, currentVehicle, Mission.MissionState.PLANNING)
        sendMissionGeometry(currentMission, telemetryOut, currentVehicle)
      }

      is ExecutableMission -> {
        lastMissionEvent = event
        currentMission = event.missionPlan
        val state = event.missionPlan.state
        // Only READY_TO_EXECUTE, EXECUTING and EXECUTION_PAUSED have their own mapping. EXECUTING
        // reports progress instead of a plain state, and every other state is reported as UNKNOWN.
        when (state) {
          WaypointMissionState.READY_TO_EXECUTE ->
            sendStateChange(currentMission, telemetryOut, currentVehicle, Mission.MissionState.READY_TO_RUN)
          WaypointMissionState.EXECUTING ->
            sendProgressChange(currentMission, telemetryOut, currentVehicle)
          WaypointMissionState.EXECUTION_PAUSED ->
            sendStateChange(currentMission, telemetryOut, currentVehicle, Mission.MissionState.PAUSED)
          else -> sendStateChange(currentMission, telemetryOut, currentVehicle, Mission.MissionState.UNKNOWN)
        }
      }

      is FinishedMission -> {
        lastMissionEvent = event
        currentMission = event.missionPlan
        // A non-null errorMessage turns the finish into an ERROR envelope carrying that text, so
        // FINISHED is sent only for missions without an error.
        if (event.errorMessage != null)
          sendError(currentMission, telemetryOut, currentVehicle, "Mission failed: ${event.errorMessage}")
        else
          sendStateChange(currentMission, telemetryOut, currentVehicle, Mission.MissionState.FINISHED)
      }

      else -> {
        /* Unchecked event, some mission event or core event not related :) */
      }
    }
  }
}

/**
 * Builds an ERROR-state mission envelope with the given text. The vehicle id and name are set only
 * when they are present.
 */
private suspend fun sendError(
  mission: WaypointMissionInfo?,
  telemetryOut: MutableSharedFlow<DataEnvelope>,
  vehicle: VehicleData?,
  error: String
) {
  val currentMission = currentMission(mission) ?: return
  val envelope = Envelopes.missionMessage(currentMission.missionId) { builder ->
    builder.setState(Mission.MissionState.ERROR)
    vehicle?.let {
      builder.vehicleIdLo = it.id.lo
      builder.vehicleIdHi = it.id.hi
    }
    currentMission.missionName?.let { builder.name = it }
    builder.errorMsg = error
  }
  telemetryOut.emit(envelope)
}

private suspend fun sendMissionGeometry(
  mission: WaypointMissionInfo?,
  telemetryOut: MutableSharedFlow<DataEnvelope>,
  vehicle: VehicleData?
) {
  val currentMission = currentMission(mission) ?: return
  val id = currentMission.missionId
  val waypointList = currentMission.waypointMission.waypointList
  // Waypoints are sent at most 50 per points message.
  sendPointsInChunks(telemetryOut, vehicle, id, waypointList, 50)
}

private suspend fun sendPointsInChunks(
  telemetryOut: MutableSharedFlow<DataEnvelope>,
  vehicle: VehicleData?,
  id: Id,
  list: List<Waypoint>,
  chunkSize: Int
) {
  // Ceiling division: 120 waypoints give 120/50 = 2 plus 1 for the remainder, so 3 parts; 100
  // waypoints give exactly 2. An empty list gives 0 parts and chunked yields no chunks, so nothing
  // is emitted.
  val parts = list.size / chunkSize + if (list.size % chunkSize == 0) 0 else 1
  // One wall-clock millisecond value is shared by every part of this send, so a receiver can group
  // parts by pointsId together with partIndex and partCount.
  val geometryId = System.currentTimeMillis()

  // mapIndexed is inline, so the suspending emit below can run inside it, and parts are emitted in
  // index order.
  list.chunked(chunkSize).mapIndexed { index, chunk ->
    val envelope = Envelopes.pointsMessage(id) { builder ->
      vehicle?.let {
        builder.vehicleIdLo = it.id.lo
        builder.vehicleIdHi = it.id.hi
      }
      builder.pointsId = geometryId
      builder.partCount = parts
      builder.partIndex = index
      builder.addAllPoints(chunk.map {
        Points.Point.newBuilder().apply {
          latitude = it.coordinate.latitude
          longitude = it.coordinate.longitude
          altitudeAgl = it.altitude
          heading = it.heading
          curveSizeMeters = it.cornerRadiusInMeters
          // The waypoint's gimbal pitch is widened to Double for the message field.
          gimbalPitchAngleDegrees = it.gimbalPitch.toDouble()
          speedMetersPerSecond = it.speed
          photoTimeIntervalSeconds = it.shootPhotoTimeInterval
          photoDistanceIntervalMeters = it.shootPhotoDistanceInterval
          // A waypoint without an action list gets no actions.
          it.waypointActions?.forEach { action ->
            addActions(Points.Point.Action.newBuilder().apply {
              // actionParam means milliseconds for STAY and degrees for ROTATE_AIRCRAFT and
              // GIMBAL_PITCH. Action types not listed get an action with its oneof cleared.
              when (action.actionType) {
                WaypointActionType.STAY ->
                  stay = Points.Point.Action.Stay.newBuilder().apply {
                    milliseconds = action.actionParam
                  }.build()
                WaypointActionType.START_TAKE_PHOTO ->
                  takePhoto = Points.Point.Action.TakePhoto.newBuilder().build()
                WaypointActionType.START_RECORD ->
                  startRecord = Points.Point.Action.StartRecord.newBuilder().build()
                WaypointActionType.STOP_RECORD ->
                  stopRecord = Points.Point.Action.StopRecord.newBuilder().build()
                WaypointActionType.ROTATE_AIRCRAFT ->
                  rotateAircraft = Points.Point.Action.RotateAircraft.newBuilder().apply {
                    degrees = action.actionParam
                  }.build()
                WaypointActionType.GIMBAL_PITCH ->
                  gimbalPitch = Points.Point.Action.GimbalPitch.newBuilder().apply {
                    degrees = action.actionParam
                  }.build()
                else -> clearAction()
              }
            }.build())
          }
        }.build()
      })
    }
    telemetryOut.emit(envelope)
  }
}

/**
 * Sends RUNNING, and when progress is present also the run state, target waypoint index and
 * reached flag. Without progress, only the state, vehicle and name are sent.
 */
private suspend fun sendProgressChange(
  mission: WaypointMissionInfo?,
  telemetryOut: MutableSharedFlow<DataEnvelope>,
  vehicle: VehicleData?
) {
  val currentMission = currentMission(mission) ?: return
  val envelope = Envelopes.missionMessage(currentMission.missionId) { builder ->
    builder.setState(Mission.MissionState.RUNNING)
    vehicle?.let {
      builder.vehicleIdLo = it.id.lo
      builder.vehicleIdHi = it.id.hi
    }
    currentMission.missionName?.let { builder.name = it }
    currentMission.progress?.let { progress ->

      builder.runState = when (progress.executeState) {
        WaypointMissionExecuteState.INITIALIZING ->
          Mission.RunState.MOVING_TO_START

        WaypointMissionExecuteState.MOVING,
        WaypointMissionExecuteState.CURVE_MODE_MOVING ->
          Mission.RunState.MOVING

        WaypointMissionExecuteState.CURVE_MODE_TURNING ->
          Mission.RunState.TURNING

        WaypointMissionExecuteState.BEGIN_ACTION ->
          Mission.RunState.ACTION_START

        WaypointMissionExecuteState.DOING_ACTION ->
          Mission.RunState.ACTION_IN_PROGRESS

        WaypointMissionExecuteState.FINISHED_ACTION ->
          Mission.RunState.ACTION_END

        WaypointMissionExecuteState.RETURN_TO_FIRST_WAYPOINT ->
          Mission.RunState.RETURN_TO_FIRST_WAYPOINT

        else -> Mission.RunState.UNKNOWN_RUN_STATE
      }
      builder.nextTarget = progress.targetWaypointIndex
      builder.nextTargetReached = progress.isWaypointReached
    }
  }
  telemetryOut.emit(envelope)
}

/**
 * Builds the plain state envelope used for every non-running, non-error transition.
 */
private suspend fun sendStateChange(
  mission: WaypointMissionInfo?,
  telemetryOut: MutableSharedFlow<DataEnvelope>,
  vehicle: VehicleData?,
  state: Mission.MissionState
) {
  val currentMission = currentMission(mission) ?: return

  val envelope = Envelopes.missionMessage(currentMission.missionId) { builder ->
    builder.setState(state)
    vehicle?.let {
      builder.vehicleIdLo = it.id.lo
      builder.vehicleIdHi = it.id.hi
    }
    currentMission.missionName?.let { builder.name = it }
  }
  telemetryOut.emit(envelope)
}

/**
 * Returns its argument unchanged and only logs when it is null. Callers follow it with ?: return,
 * so a null mission means no envelope is emitted.
 */
private fun currentMission(mission: WaypointMissionInfo?): WaypointMissionInfo? {
  if (mission == null) {
    logger.warn("Trying to use non-existing mission!")
  }
  return mission
}
