/*
 * Runs a TCP server for the shared input relay in AbstractServerSocketTask, listening on port PORT
 * on all local addresses. accept blocks for a client, outputOf exposes its stream, onClient
 * publishes the connection and client name, and close ends the listening.
 */
package lordera.std.messaging

import android.content.Context
import java.io.Closeable
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

/**
 * Relays the inputs to one TCP client on [PORT].
 */
class TcpServerSocketTask(
    inputEvents: LinkedBlockingQueue<InputEvent>,
    latestInputs: ConcurrentHashMap<InputFieldId, InputEvent>,
    context: Context,
) : AbstractServerSocketTask(inputEvents, latestInputs) {
    /**
     * Binds when the object is built, so the constructor throws if PORT is already in use.
     */
    private val serverSocket = ServerSocket(PORT)

    /**
     * closed is checked before blocking; a close from another thread during accept makes
     * serverSocket.accept throw rather than return null.
     */
    override fun accept(): Pair<String, Closeable>? {
        if (closed) return null
        val socket = serverSocket.accept()
        return socket.inetAddress.hostAddress!! to socket
    }

    override fun outputOf(client: Closeable) = (client as Socket).getOutputStream()!!

    /**
     * The name is posted only when one is given, so the last client name stays after a disconnect.
     */
    override fun onClient(client: Closeable?, name: String?) {
        AirSkillState.tcpConnected.postValue(client != null)
        if (name != null) AirSkillState.tcpClientName.postValue(name)
    }

    override fun close() {
        closed = true
        serverSocket.close()
    }

    companion object {
        const val PORT = 50030
    }
}
