/*
 * Starts the data server service under Robolectric with an aircraft connected through
 * AircraftDriver, and plays its peer from local UDP sockets. Construction sets the aircraft's
 * serial and name and connects it. start then launches the service, discover connects or
 * disconnects the peer, and the envelope methods read what the server sends to the telemetry
 * socket. close destroys the service, closes both sockets and resets the driver, so the next test
 * starts with nothing left over.
 */
package com.lordera

import android.app.Application
import com.lordera.messages.DataEnvelope
import dji.keysdk.FlightControllerKey
import dji.sdk.sdkmanager.AircraftDriver
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import lordera.std.events.VehicleData
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/**
 * The data server as MainActivity starts it, with the stand-in aircraft connected, and a peer on this machine.
 */
class DataServerHarness(serial: String = "SN-1", name: String = "Alpha", aircraft: Boolean = true) : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    val vehicleSerial = serial
    /**
     * The id the tests expect in the server's vehicle envelopes, built from the same name and
     * serial the aircraft is given.
     */
    val vehicleId = VehicleData(name, serial, null, false).id
    private var service: ServiceController<DataServer>? = null
    /**
     * Bound to a free local port; the server's replies come back to it.
     */
    val discovery = DatagramSocket(InetSocketAddress("127.0.0.1", 0))
    /**
     * Bound to the fixed port 50002, where the tests receive the server's telemetry, so two
     * harnesses cannot be open at once. The 200 ms timeout lets the read loops check their
     * deadlines.
     */
    val telemetry = DatagramSocket(InetSocketAddress("127.0.0.1", 50002)).apply { soTimeout = 200 }

    /**
     * The driver is reset first, and serial and name are set before connecting, so the server sees
     * them from the start.
     */
    init {
        if (aircraft) {
            AircraftDriver.reset()
            AircraftDriver.setValue(FlightControllerKey.create(FlightControllerKey.SERIAL_NUMBER), serial)
            AircraftDriver.setValue(FlightControllerKey.create(FlightControllerKey.AIRCRAFT_NAME), name)
            AircraftDriver.registerAndConnect(app)
        }
    }

    /**
     * Builds, creates and starts the service as its start intent would; startCommand uses flags 0
     * and start id 1.
     */
    fun start(): DataServerHarness {
        service = Robolectric.buildService(DataServer::class.java, createStartIntent(app, "YOUR_DATA_SERVER_KEY"))
            .create().startCommand(0, 1)
        Thread.sleep(500) // core events have no replay: let each service collect before the peer's first connect
        return this
    }

    /** Sends text to the data server's peer discovery port until it answers. */
    fun discover(text: String = "connect:peer-id:test"): String {
        discovery.soTimeout = 200
        val reply = DatagramPacket(ByteArray(512), 512)
        repeat(50) {
            discovery.send(DatagramPacket(text.toByteArray(), text.length, InetSocketAddress("127.0.0.1", 50020)))
            try {
                discovery.receive(reply)
                return String(reply.data, 0, reply.length)
            } catch (e: SocketTimeoutException) {
                // not listening yet
            }
        }
        throw AssertionError("no answer to $text")
    }

    /** Sets the aircraft's satellite count and waits for the vehicle envelope that carries it. */
    fun awaitVehicle(satellites: Int = 10) {
        // Changing the satellite count causes a fresh envelope that can be matched by its value.
        AircraftDriver.setValue(FlightControllerKey.create(FlightControllerKey.SATELLITE_COUNT), satellites)
        awaitEnvelope { it.entityValues.id == vehicleId && it.entityValues.satelliteCount == satellites }
    }

    /** The envelopes that reach the peer within [ms]. */
    fun envelopes(ms: Long): List<DataEnvelope> {
        val end = System.currentTimeMillis() + ms
        val found = mutableListOf<DataEnvelope>()
        val packet = DatagramPacket(ByteArray(65536), 65536)
        while (System.currentTimeMillis() < end) {
            try {
                telemetry.receive(packet)
                // Parses only the bytes received, not the whole 64 KiB buffer.
                found += DataEnvelope.parseFrom(packet.data.copyOf(packet.length))
            } catch (e: SocketTimeoutException) {
                // keep waiting
            }
        }
        return found
    }

    /** Waits up to [ms] for an envelope matching [predicate]. */
    fun awaitEnvelope(ms: Long = 5000, predicate: (DataEnvelope) -> Boolean): DataEnvelope {
        val end = System.currentTimeMillis() + ms
        val packet = DatagramPacket(ByteArray(65536), 65536)
        while (System.currentTimeMillis() < end) {
            try {
                telemetry.receive(packet)
                val envelope = DataEnvelope.parseFrom(packet.data.copyOf(packet.length))
                if (predicate(envelope)) return envelope
            } catch (e: SocketTimeoutException) {
                // keep waiting
            }
        }
        throw AssertionError("no matching envelope within $ms ms")
    }

    override fun close() {
        // The service is destroyed before the sockets close and the driver resets.
        service?.destroy()
        discovery.close()
        telemetry.close()
        AircraftDriver.reset()
    }
}
