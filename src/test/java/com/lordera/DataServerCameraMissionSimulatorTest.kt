/*
 * Robolectric tests that drive the data server through DataServerHarness and check what it sends:
 * camera values, mission state and points, and answers to simulator commands over UDP. Aircraft
 * values are set or pushed through AircraftDriver, and the envelopes sent to the local peer are
 * read back through the harness. Each test builds its own harness with use, so sockets and
 * aircraft state are released even when an assertion fails.
 */
package com.lordera

import com.lordera.messages.DataEnvelope
import com.lordera.messages.mission.Mission
import com.lordera.mission.ExecutableMission
import com.lordera.mission.FinishedMission
import com.lordera.mission.PlannedMission
import com.lordera.mission.WaypointMissionInfo
import com.lordera.mission.postMissionEvent
import dji.common.camera.ResolutionAndFrameRate
import dji.common.camera.SettingsDefinitions
import dji.common.camera.StorageState
import dji.common.camera.SystemState
import dji.common.mission.waypoint.Waypoint
import dji.common.mission.waypoint.WaypointExecutionProgress
import dji.common.mission.waypoint.WaypointMission
import dji.common.mission.waypoint.WaypointMissionExecuteState
import dji.common.mission.waypoint.WaypointMissionState
import dji.common.model.LocationCoordinate2D
import dji.keysdk.CameraKey
import dji.sdk.camera.Camera
import dji.sdk.camera.Lens
import dji.sdk.flightcontroller.Simulator
import dji.sdk.sdkmanager.AircraftDriver
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import lordera.proto.cmd.dji.CmdDji.DjiSimulatorState
import lordera.proto.cmd.dji.CmdDji.DjiSimulatorStateCmd
import lordera.proto.cmd.dji.CmdDji.DjiSimulatorStateResult
import lordera.proto.entity.dji.DjiCameraMode
import lordera.proto.entity.dji.DjiISO
import lordera.proto.entity.dji.DjiStorageLocation
import lordera.proto.enums.EntityType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataServerCameraMissionSimulatorTest {
    @Test
    fun cameraTelemetryReachesThePeerAndIsResentOnConnect() = DataServerHarness().use { server ->
        val lens = Lens(0, 0, false)
        // Registers one camera with one lens, so the lens keys below belong to camera 0.
        AircraftDriver.setCameras(Camera(0, "Zenmuse X7", false, lens))
        // These values are set before the server starts. They reach the peer only through the
        // values sent at connect.
        AircraftDriver.setValue(CameraKey.create(CameraKey.CAMERA_STORAGE_LOCATION, 0), SettingsDefinitions.StorageLocation.SDCARD)
        AircraftDriver.setValue(lens.key(CameraKey.SHUTTER_SPEED), SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_500)
        AircraftDriver.setValue(lens.key(CameraKey.APERTURE), SettingsDefinitions.Aperture.F_2_DOT_8)
        AircraftDriver.setValue(lens.key(CameraKey.RESOLUTION_FRAME_RATE), ResolutionAndFrameRate(
            SettingsDefinitions.VideoResolution.RESOLUTION_3840x2160, SettingsDefinitions.VideoFrameRate.FRAME_RATE_30_FPS))
        server.start()
        server.discover()
        // the values known at connect come at once, in no fixed order
        val known = server.envelopes(2500).map { it.entityValues }.filter { it.entityType == EntityType.CAMERA }
        // Skips envelopes that do not match, so whatever was read before a match is gone by the
        // next call.
        fun camera(check: (DataEnvelope) -> Boolean) = server.awaitEnvelope {
            it.entityValues.entityType == EntityType.CAMERA && check(it)
        }.entityValues
        // last picks the newest matching envelope in case a value was sent more than once.
        val shutter = known.last { it.valuesDji.hasShutterSpeedDenominator() }
        assertEquals(server.vehicleId, shutter.partOf)
        // A 1/500 s shutter arrives as numerator 1 and denominator 500.
        assertEquals(1, shutter.valuesDji.shutterSpeedNumerator)
        assertEquals(500f, shutter.valuesDji.shutterSpeedDenominator)
        // F_2_DOT_8 is expected as aperture 2.8, compared with a small tolerance because it is a
        // float.
        assertEquals(2.8f, known.last { it.valuesDji.hasAperture() }.valuesDji.aperture, 1e-6f)
        val resolution = known.last { it.valuesDji.hasVideoResolutionWidth() }.valuesDji
        // RESOLUTION_3840x2160 at FRAME_RATE_30_FPS is expected as width 3840 and frame rate 30.
        assertEquals(3840, resolution.videoResolutionWidth)
        assertEquals(30f, resolution.videoFrameRate)

        // Set after connect, so it must arrive as a live update rather than as part of the values
        // resent at connect.
        AircraftDriver.setValue(lens.key(CameraKey.ISO), SettingsDefinitions.ISO.ISO_400)
        assertEquals(DjiISO.Enum.ISO_400, camera { it.entityValues.valuesDji.iso != DjiISO.Enum.UNKNOWN }.valuesDji.iso)
        // Pushes a camera system state that is expected to arrive as video mode, recording, and 12
        // seconds of recording.
        AircraftDriver.push("camera0.system", SystemState(SettingsDefinitions.CameraMode.RECORD_VIDEO,
            false, false, false, false, false, false, false, true, 12))
        val system = camera { it.entityValues.valuesDji.cameraMode != DjiCameraMode.Enum.UNKNOWN }.valuesDji
        assertEquals(DjiCameraMode.Enum.VIDEO, system.cameraMode)
        assertTrue(system.isRecordingVideo)
        assertEquals(12, system.currentVideoRecordingSec)
        // Pushes a storage state that is expected to arrive as 32000 MB free and 250 photos
        // remaining.
        AircraftDriver.push("camera0.storage", StorageState(SettingsDefinitions.StorageLocation.SDCARD,
            250, 600, 64000, 32000, false, false))
        val storage = camera { it.entityValues.valuesDji.hasStorageFreeMb() }.valuesDji
        assertEquals(32000, storage.storageFreeMb)
        assertEquals(250, storage.remainingPhotoCaptureCount)

        // Disconnects and reconnects the peer, and then expects ISO and storage location again
        // without any new change.
        server.discover("disconnect:peer-id:test")
        server.discover()
        val resent = server.envelopes(1500).map { it.entityValues }.filter { it.entityType == EntityType.CAMERA }
        assertTrue(resent.any { it.valuesDji.iso == DjiISO.Enum.ISO_400 })
        assertTrue(resent.any { it.valuesDji.storageLocation == DjiStorageLocation.Enum.SDCARD })
    }

    @Test
    fun missionTelemetryFollowsTheMission() = DataServerHarness().use { server ->
        server.start()
        server.discover()
        // Waits until a vehicle envelope has reached the peer before any mission event is posted.
        server.awaitVehicle()
        val builder = WaypointMission.Builder()
        // 120 waypoints, with latitudes stepping by 0.001 from 59.0.
        repeat(120) { builder.addWaypoint(Waypoint(59.0 + it * 0.001, 18.0, 40f)) }
        val plan = WaypointMissionInfo("Survey", builder.build())
        fun mission(state: Mission.MissionState) = server.awaitEnvelope { it.hasMission() && it.mission.state == state }.mission

        postMissionEvent(PlannedMission(plan))
        val planning = mission(Mission.MissionState.PLANNING)
        assertEquals("Survey", planning.name)
        assertEquals(server.vehicleId.lo, planning.vehicleIdLo)
        val parts = server.envelopes(1000).filter { it.hasPoints() }.map { it.points }
        // 120 points are expected in three parts of 50, 50 and 20. They are sorted by partIndex
        // because datagrams can arrive in any order.
        assertEquals(listOf(50, 50, 20), parts.sortedBy { it.partIndex }.map { it.pointsCount })
        assertTrue(parts.all { it.partCount == 3 && it.id == plan.missionId })

        postMissionEvent(ExecutableMission(plan.copy(state = WaypointMissionState.READY_TO_EXECUTE)))
        mission(Mission.MissionState.READY_TO_RUN)
        // Progress whose target index is 3 and whose state is MOVING should give nextTarget 3 and
        // RunState.MOVING.
        postMissionEvent(ExecutableMission(plan.copy(state = WaypointMissionState.EXECUTING,
            progress = WaypointExecutionProgress(3, true, WaypointMissionExecuteState.MOVING, 120))))
        val running = mission(Mission.MissionState.RUNNING)
        assertEquals(3, running.nextTarget)
        assertEquals(Mission.RunState.MOVING, running.runState)
        postMissionEvent(FinishedMission(plan))
        mission(Mission.MissionState.FINISHED)
        // A finished mission that carries an error text is expected as ERROR, with "Mission
        // failed: " in front of that text.
        postMissionEvent(FinishedMission(plan, "Motors stopped"))
        assertEquals("Mission failed: Motors stopped", mission(Mission.MissionState.ERROR).errorMsg)
    }

    @Test
    fun simulatorIsControlledOverUdp() = DataServerHarness().use { server ->
        server.start()
        DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { client ->
            client.soTimeout = 200
            // Resends the command up to 25 times, about 5 s at 200 ms each, until a reply comes.
            // The reply must carry the same cmdId.
            fun command(id: Long, state: DjiSimulatorState.SimulatorState): DjiSimulatorStateResult {
                val cmd = DjiSimulatorStateCmd.newBuilder().setCmdId(id).setToState(DjiSimulatorState.newBuilder()
                    .setState(state).setLatitude(59.3).setLongitude(18.1).setSatelliteCount(12)).build().toByteArray()
                val reply = DatagramPacket(ByteArray(1024), 1024)
                repeat(25) {
                    client.send(DatagramPacket(cmd, cmd.size, InetSocketAddress("127.0.0.1", 50040)))
                    try {
                        client.receive(reply)
                        // Parses only the received length, not the whole 1024-byte buffer.
                        return DjiSimulatorStateResult.parseFrom(reply.data.copyOf(reply.length))
                    } catch (e: java.net.SocketTimeoutException) {
                        // not listening yet
                    }
                }
                throw AssertionError("no answer")
            }
            val simulator = AircraftDriver.aircraft().flightController.simulator
            // Enable, enable again, disable and disable again: only the first enable and the first
            // disable succeed, and the repeats report errors.
            val enabled = command(1, DjiSimulatorState.SimulatorState.ENABLED)
            assertEquals(1, enabled.cmdId)
            assertFalse(enabled.error)
            assertEquals(DjiSimulatorState.SimulatorState.ENABLED, enabled.currentState.state)
            assertTrue(simulator.isSimulatorActive)
            assertEquals(59.3, (AircraftDriver.getValue(Simulator.SIMULATOR_LOCATION) as LocationCoordinate2D).latitude, 1e-9)
            assertTrue(command(2, DjiSimulatorState.SimulatorState.ENABLED).error)
            assertFalse(command(3, DjiSimulatorState.SimulatorState.DISABLED).error)
            assertFalse(simulator.isSimulatorActive)
            assertEquals("Simulator already disabled", command(4, DjiSimulatorState.SimulatorState.DISABLED).errorMsg)

            // With the aircraft gone, the command fails but still echoes its cmdId, and discovery
            // keeps answering.
            AircraftDriver.disconnect()
            val noAircraft = command(5, DjiSimulatorState.SimulatorState.ENABLED)
            assertTrue(noAircraft.error)
            assertEquals(5, noAircraft.cmdId)
            assertEquals("ack:connect:peer-id:test", server.discover())
        }
    }
}
