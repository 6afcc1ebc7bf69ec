/*
 * Checks that remote controller inputs set on AircraftDriver reach the relayer's clients as
 * comma-separated lines, with the field in the third column and the value in the fourth. Delivery
 * is tested over TCP and over a Bluetooth server socket. relaysInputs is the shared script: it
 * changes values one after another and reads the matching lines, so it relies on lines arriving in
 * the order the inputs change. The tests also check the overlay that names the connected client,
 * and that shutting down the singleton relayer closes both servers before a new instance serves
 * again.
 */
package com.lordera.app

import android.bluetooth.BluetoothManager
import android.view.View
import android.widget.TextView
import com.lordera.airhud.dji.m2.R
import dji.common.Stick
import dji.common.remotecontroller.HardwareState
import dji.keysdk.RemoteControllerKey
import dji.sdk.sdkmanager.AircraftDriver
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import lordera.std.messaging.TcpServerSocketTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AirSkillRelayTest {
    private fun key(name: String) = RemoteControllerKey.create(name)

    /** The field and value of the next relayed line. */
    private fun BufferedReader.next(): String = readLine().split(",").let { "${it[2]}=${it[3]}" }

    private fun relaysInputs(screen: MainScreen, client: BufferedReader) {
        // The switch was set to position TWO before the client connected, and that position
        // arrives as value 1 as the first line.
        assertEquals("FlightModeSwitch=1", client.next())
        AircraftDriver.setValue(key(RemoteControllerKey.FLIGHT_MODE_SWITCH_POSITION), null) // no position: nothing relayed
        AircraftDriver.setValue(key(RemoteControllerKey.LEFT_STICK_VALUE), Stick(30, -40))
        // One stick change yields two lines, vertical before horizontal: Stick(30, -40) gives -40
        // and then 30.
        assertEquals(listOf("LeftVertical=-40", "LeftHorizontal=30"), listOf(client.next(), client.next()))
        AircraftDriver.setValue(key(RemoteControllerKey.RIGHT_DIAL), HardwareState.RightDial(7))
        assertEquals("RightDial=7", client.next())
        // A pressed button is sent as 1, and a dial set as a plain Int is relayed as that number.
        AircraftDriver.setValue(key(RemoteControllerKey.GO_HOME_BUTTON), HardwareState.Button(true))
        AircraftDriver.setValue(key(RemoteControllerKey.LEFT_DIAL), 5)
        assertEquals(listOf("GoHomeButtonDown=1", "LeftDial=5"), listOf(client.next(), client.next()))
        // Each five-way button change yields exactly five lines in a fixed order. NEGATIVE in the
        // first direction sets Left to 1 and Right to 0, MIDDLE in the second leaves Up and Down
        // at 0, and the press sets PressedMiddle to 1.
        AircraftDriver.setValue(key(RemoteControllerKey.FIVE_D_BUTTON), HardwareState.FiveDButton(true,
            HardwareState.FiveDButtonDirection.NEGATIVE, HardwareState.FiveDButtonDirection.MIDDLE))
        assertEquals(listOf("FiveDimensionLeft=1", "FiveDimensionRight=0", "FiveDimensionUp=0", "FiveDimensionDown=0", "FiveDimensionPressedMiddle=1"),
            (1..5).map { client.next() })
    }

    @Test
    fun aTcpClientGetsTheInputsAndTheOverlayNamesIt() {
        MainScreen().use { screen ->
            AircraftDriver.setValue(key(RemoteControllerKey.FLIGHT_MODE_SWITCH_POSITION), HardwareState.FlightModeSwitch.TWO)
            AircraftDriver.setValue(key(RemoteControllerKey.RIGHT_STICK_VALUE), Stick(1, 1))
            Socket("127.0.0.1", TcpServerSocketTask.PORT).use { socket ->
                val client = BufferedReader(InputStreamReader(socket.getInputStream()))
                relaysInputs(screen, client)
                // The test waits for the overlay to become visible before reading its detail text,
                // which names the TCP peer's address.
                screen.await { screen.activity.findViewById<View>(R.id.airskill_overlay).visibility == View.VISIBLE }
                assertEquals("AirSkill active\nConnected to: 127.0.0.1",
                    screen.activity.findViewById<TextView>(R.id.airskill_overlay_detail).text.toString())
            }
        }
    }

    @Test
    fun aBluetoothClientGetsTheInputs() = MainScreen().use { screen ->
        AircraftDriver.setValue(key(RemoteControllerKey.FLIGHT_MODE_SWITCH_POSITION), HardwareState.FlightModeSwitch.TWO)
        // getRemoteDevice gives a device object for the address without any pairing step.
        val adapter = screen.activity.getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The shadow of the relayer's server socket behaves as if the device connected and returns
        // the accepted socket. That socket's output sink exposes what the relayer wrote to it.
        val socket = shadowOf(ControllerInputRelayer.instance.bluetoothTask.serverSocket).deviceConnected(device)
        relaysInputs(screen, BufferedReader(InputStreamReader(shadowOf(socket).outputStreamSink)))
        // For a Bluetooth client, the overlay detail ends with the device address instead of an IP
        // address.
        screen.await { screen.activity.findViewById<TextView>(R.id.airskill_overlay_detail).text.endsWith("00:11:22:33:44:55") }
        // JUnit needs the test to return Unit, and the last expression inside use would otherwise
        // have the type of await's result.
        Unit
    }

    @Test
    fun shutdownClosesBothServersAndANewRelayerStarts() = MainScreen().use { screen ->
        val old = ControllerInputRelayer.instance
        ControllerInputRelayer.shutdown()
        // After shutdown, the TCP port refuses connections within 500 ms, the old TCP thread has
        // ended, and accept on the old Bluetooth server socket throws.
        assertThrows(ConnectException::class.java) { Socket().connect(InetSocketAddress("127.0.0.1", TcpServerSocketTask.PORT), 500) }
        assertEquals(false, old.tcpThread.isAlive)
        assertThrows(IOException::class.java) { old.bluetoothTask.serverSocket!!.accept(10) }
        // getInstance builds a new relayer, which must again send the current switch position to a
        // client on the same port.
        ControllerInputRelayer.getInstance(screen.activity.applicationContext)
        AircraftDriver.setValue(key(RemoteControllerKey.FLIGHT_MODE_SWITCH_POSITION), HardwareState.FlightModeSwitch.TWO)
        Socket("127.0.0.1", TcpServerSocketTask.PORT).use { socket ->
            assertEquals("FlightModeSwitch=1", BufferedReader(InputStreamReader(socket.getInputStream())).next())
        }
    }
}
