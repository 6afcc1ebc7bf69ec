/*
 * Robolectric tests of the telemetry the data server sends for the aircraft, the handset and the
 * vehicle. They also cover the events VehicleSource emits, the telemetry log file, and start
 * intents that must be refused. Most tests go through DataServerHarness: they set aircraft values
 * with AircraftDriver, connect the peer, and match the envelopes that arrive. Several checks
 * disconnect and reconnect the peer to show that remembered values are sent again on each connect.
 */
package com.lordera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.lordera.events.VehicleSource
import com.lordera.messages.DataEnvelope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import lordera.std.events.CoreEvent
import lordera.std.events.ReconnectEvent
import lordera.std.events.VehicleConnectedEvent
import lordera.std.events.VehicleDataChangedEvent
import lordera.std.tools.add
import dji.common.airlink.PhysicalSource
import dji.common.flightcontroller.Attitude
import dji.common.flightcontroller.FlightControllerState
import dji.common.flightcontroller.FlightMode
import dji.common.flightcontroller.GPSSignalLevel
import dji.common.flightcontroller.LocationCoordinate3D
import dji.common.flightcontroller.VisionDetectionState
import dji.common.flightcontroller.VisionSensorPosition
import dji.common.model.LocationCoordinate2D
import dji.keysdk.BatteryKey
import dji.keysdk.FlightControllerKey
import dji.sdk.sdkmanager.AircraftDriver
import java.io.File
import java.net.DatagramSocket
import java.net.InetSocketAddress
import lordera.proto.entity.dji.DjiFlightModeM2
import lordera.proto.entity.dji.DjiObstacleSensorPosition
import lordera.proto.enums.EntityType
import lordera.proto.enums.Platform
import lordera.std.events.VehicleData
import lordera.std.tools.getMachineUuid
import lordera.std.tools.toProtoId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataServerTelemetryTest {
    /**
     * Builds a flight controller key from its name.
     */
    private fun key(name: String) = FlightControllerKey.create(name)

    @Test
    fun aircraftTelemetryReachesThePeerAndImportantValuesAreResentOnConnect() = DataServerHarness().use { server ->
        server.start()
        assertEquals("ack:connect:peer-id:test", server.discover())
        // the sources bind their key listeners just after the peer connects: a count set before that is not told
        val first = (12..16).firstNotNullOf { count ->
            AircraftDriver.setValue(key(FlightControllerKey.SATELLITE_COUNT), count)
            runCatching { server.awaitEnvelope(1000) { it.entityValues.hasSatelliteCount() } }.getOrNull()
        }.entityValues
        assertEquals(server.vehicleId, first.id)
        assertEquals(EntityType.UAV, first.entityType)

        // One state push is expected to give location, heading, velocity and altitude: latitude
        // 59.5, yaw 90 as heading, 3 as down speed, and 30 as height above ground.
        AircraftDriver.push("flightController.state", FlightControllerState(
            LocationCoordinate3D(59.5, 18.1, 30f), Attitude(1.0, 2.0, 90.0), 1f, 2f, 3f))
        val state = server.awaitEnvelope { it.entityValues.hasLocation() }.entityValues
        assertEquals(59.5, state.location.latitude, 1e-9)
        assertEquals(90f, state.orientation.headingDeg)
        assertEquals(3f, state.velocity.down)
        assertEquals(30f, state.altitude.aboveGroundLevel)

        // A charge of 75 percent is expected as battery level 0.75.
        AircraftDriver.setValue(BatteryKey.create(BatteryKey.CHARGE_REMAINING_IN_PERCENT), 75)
        assertEquals(0.75f, server.awaitEnvelope { it.entityValues.hasBatteryLevel() }.entityValues.batteryLevel)
        AircraftDriver.setValue(key(FlightControllerKey.FLIGHT_MODE), FlightMode.GPS_ATTI)
        assertEquals(DjiFlightModeM2.Enum.GPS_ATTI, server.awaitEnvelope { it.entityValues.valuesDji.flightModeM2 != DjiFlightModeM2.Enum.UNKNOWN }.entityValues.valuesDji.flightModeM2)
        // LEVEL_4 is expected as GNSS signal quality 0.8.
        AircraftDriver.setValue(key(FlightControllerKey.GPS_SIGNAL_LEVEL), GPSSignalLevel.LEVEL_4)
        assertEquals(0.8f, server.awaitEnvelope { it.entityValues.valuesDji.hasGnssSignalQuality() }.entityValues.valuesDji.gnssSignalQuality)
        AircraftDriver.setValue(key(FlightControllerKey.HOME_LOCATION), LocationCoordinate2D(59.4, 18.0))
        assertEquals(59.4, server.awaitEnvelope { it.entityValues.hasHomeLocation() }.entityValues.homeLocation.latitude, 1e-9)
        // An uplink value of 80 is expected as quality 0.8.
        AircraftDriver.push("airLink.uplink", 80)
        assertEquals(0.8f, server.awaitEnvelope { it.entityValues.valuesDji.hasUplinkSignalQuality() }.entityValues.valuesDji.uplinkSignalQuality)
        AircraftDriver.push("vision.detection", VisionDetectionState(VisionSensorPosition.LEFT, 4.0, null))
        assertEquals(DjiObstacleSensorPosition.Enum.LEFT,
            server.awaitEnvelope { it.entityValues.valuesDji.hasObstacleSensorInfrared() }.entityValues.valuesDji.obstacleSensorInfrared.position)

        // Done twice to show that every later connect, not only the first, resends the remembered
        // values.
        repeat(2) { // each later connect of the peer gets the remembered values again
            assertEquals("ack:disconnect:peer-id:test", server.discover("disconnect:peer-id:test"))
            // Drains what was already in flight, so the next 2.5 s window shows that nothing is
            // sent while the peer is disconnected.
            server.envelopes(300) // what was on its way before the disconnect
            assertEquals(emptyList<DataEnvelope>(), server.envelopes(2500))
            server.discover()
            val resent = server.envelopes(1500).map { it.entityValues }
            assertTrue(resent.any { it.batteryLevel == 0.75f })
            assertTrue(resent.any { it.valuesDji.flightModeM2 == DjiFlightModeM2.Enum.GPS_ATTI })
        }
    }

    @Test
    fun theVehicleEnvelopeIsSentEveryTwoSecondsAndFollowsTheSerial() {
        // Compares entity values with the timestamp cleared, since each send has a new timestamp.
        // The expected envelope is built from the serial alone, with no name.
        fun DataEnvelope.isVehicleEnvelope(serial: String) = entityValues.toBuilder().clearTimestamp().build() ==
            VehicleData(null, serial, null, false).toEnvelope(Platform.DJI_M2).entityValues.toBuilder().clearTimestamp().build()
        DataServerHarness().use { server ->
            server.start()
            server.discover()
            server.awaitEnvelope { it.isVehicleEnvelope("SN-1") }
            // At least two sends in 4.5 s is consistent with one every two seconds.
            assertTrue(server.envelopes(4500).count { it.isVehicleEnvelope("SN-1") } >= 2)
            // Changing the serial should produce a vehicle envelope with the new serial.
            AircraftDriver.setValue(key(FlightControllerKey.SERIAL_NUMBER), "SN-2")
            server.awaitEnvelope { it.isVehicleEnvelope("SN-2") }
        }
    }

    @Test
    fun vehicleEventsFollowTheAircraft() = DataServerHarness().use { aircraft ->
        val coreEvents = MutableSharedFlow<CoreEvent>(0, 16)
        val seen = Channel<CoreEvent>(Channel.UNLIMITED)
        val collector = CoroutineScope(Dispatchers.IO).launch { coreEvents.collect { seen.send(it) } }
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle() = registry
        }
        owner.add(VehicleSource(coreEvents))
        // Moving to CREATED starts the observer; with the aircraft already connected, the first
        // event should be VehicleConnectedEvent.
        owner.registry.currentState = Lifecycle.State.CREATED
        // Waits up to 5 s for the next event and fails with a timeout exception if none comes.
        fun next() = runBlocking { withTimeout(5000) { seen.receive() } }
        assertEquals(VehicleConnectedEvent(VehicleData("Alpha", "SN-1", "Matrice 210 RTK V2", false)), next())
        AircraftDriver.setValue(key(FlightControllerKey.AIRCRAFT_NAME), "Bravo")
        assertEquals(VehicleDataChangedEvent(VehicleData("Bravo", "SN-1", "Matrice 210 RTK V2", false)), next())
        AircraftDriver.disconnect()
        // Losing the aircraft is expected as a ReconnectEvent that keeps the last known data.
        assertEquals(ReconnectEvent(VehicleData("Bravo", "SN-1", "Matrice 210 RTK V2", false)), next())
        owner.registry.currentState = Lifecycle.State.DESTROYED
        collector.cancel()
    }

    @Test
    fun handsetTelemetryIsPartOfTheVehicle() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Location permission is granted so the server can take handset positions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A battery capacity of 42 is expected later as level 0.42.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        DataServerHarness().use { server ->
            server.start()
            server.discover()
            val handsetId = app.getMachineUuid().toProtoId()
            // The vehicle must be known first, since the handset envelopes carry its id as partOf.
            server.awaitVehicle(7)
            val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.3; longitude = 18.2; altitude = 40.0 }
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            // Running the main looper delivers the simulated location to its listeners.
            shadowOf(Looper.getMainLooper()).idle()
            val handset = server.awaitEnvelope { it.entityValues.id == handsetId && it.entityValues.hasLocation() }.entityValues
            assertEquals(59.3, handset.location.latitude, 1e-9)
            assertEquals(40f, handset.altitude.wgs84)
            assertEquals(server.vehicleId, handset.partOf)
            // the handset battery is told every 10 s
            val battery = server.awaitEnvelope(11_000) { it.entityValues.id == handsetId && it.entityValues.hasBatteryLevel() }
            assertEquals(0.42f, battery.entityValues.batteryLevel)
            assertEquals(server.vehicleId, battery.entityValues.partOf)
        }
    }

    @Test
    fun telemetryLogHoldsTheEnvelopesAndBadConfigIsRefused() {
        DataServerHarness().use { server ->
            server.start()
            server.discover()
            AircraftDriver.setValue(key(FlightControllerKey.SATELLITE_COUNT), 9)
            server.awaitEnvelope { it.entityValues.satelliteCount == 9 }
            // Gives the log writer time to store the envelope before the file is read.
            Thread.sleep(500)
            // The current log file's name is read from the key the telemetry logger stores.
            val name = server.app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("TelemetryLogger.LastTelemetryFileName", null)
            val log = File(server.app.getExternalFilesDir(null), "AirHud/telemetry/$name")
            // parseDelimitedFrom returns null at the end of the stream, which ends the sequence.
            val logged = log.inputStream().use { input -> generateSequence { DataEnvelope.parseDelimitedFrom(input) }.toList() }
            assertTrue(logged.any { it.entityValues.satelliteCount == 9 && it.entityValues.id == server.vehicleId })
        }
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // A start with port 0, and a start without the API key, must each throw.
        val zeroPort = createStartIntent(app, "key").putExtra("telemetryServicePort", 0)
        val noKey = createStartIntent(app, "key").apply { removeExtra("lordeRaApiKey") }
        for (intent in listOf(zeroPort, noKey)) {
            assertThrows(Exception::class.java) {
                Robolectric.buildService(DataServer::class.java, intent).create().startCommand(0, 1)
            }
        }
        // Binding the discovery port succeeds only if neither refused start left that port bound.
        DatagramSocket(InetSocketAddress("0.0.0.0", 50020)).close()
    }
}
