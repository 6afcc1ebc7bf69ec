/*
 * Runs a Bluetooth RFCOMM server that hands its accepted clients to the shared input relay in
 * AbstractServerSocketTask. The server socket is opened once, when the object is built, under a
 * fixed service name and UUID. accept blocks for one client, outputOf exposes that client's
 * stream, and onClient publishes the connection state to AirSkillState. close marks the task
 * closed before closing the socket, so a blocked accept stops and no new one starts.
 */
package lordera.std.messaging

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * Relays the inputs to one Bluetooth (RFCOMM) client of the AirSkill service.
 */
@SuppressLint("MissingPermission")
class BluetoothServerSocketTask(
    inputEvents: LinkedBlockingQueue<InputEvent>,
    latestInputs: ConcurrentHashMap<InputFieldId, InputEvent>,
    context: Context,
) : AbstractServerSocketTask(inputEvents, latestInputs) {
    /**
     * Null when the device has no BluetoothManager or no adapter; in that case accept always
     * returns null and close has nothing to close.
     */
    val serverSocket: BluetoothServerSocket? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)
        ?.adapter?.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID)

    override fun accept(): Pair<String, Closeable>? {
        // Returns null without blocking once close has set closed. Otherwise it blocks until a
        // client connects, and the pair holds that client's remote device address with its socket.
        val socket = serverSocket?.takeUnless { closed }?.accept() ?: return null
        return socket.remoteDevice.address to socket
    }

    /**
     * Expects a client returned by accept above, which in this class is always a BluetoothSocket.
     */
    override fun outputOf(client: Closeable) = (client as BluetoothSocket).outputStream!!

    /**
     * A null client means the client has gone. The connected flag is cleared, but the last device
     * is kept, because it is posted only on connect. postValue can be called from this background
     * thread.
     */
    override fun onClient(client: Closeable?, name: String?) {
        AirSkillState.bluetoothConnected.postValue(client != null)
        if (client != null) AirSkillState.bluetoothDevice.postValue((client as BluetoothSocket).remoteDevice)
    }

    /**
     * closed is set before the socket is closed, so an accept loop that wakes from the closed
     * socket sees the flag and returns null instead of listening again.
     */
    override fun close() {
        closed = true
        serverSocket?.close()
    }

    companion object {
        const val SERVICE_NAME = "AirSkill"
        val SERVICE_UUID: UUID = UUID.fromString("5a1d0c6e-7c1b-4d55-9a3e-0a1c2d3e4f50")
    }
}
