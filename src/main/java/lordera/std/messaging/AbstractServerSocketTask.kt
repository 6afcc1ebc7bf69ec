package lordera.std.messaging

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import lordera.std.logging.LoggerFactory

private val logger by lazy { LoggerFactory.logger {} }

/**
 * Serves one client at a time: on connect it sends the latest inputs, then every queued input event, each as
 * one text line "timestamp,controller,field,value".
 */
abstract class AbstractServerSocketTask(
    private val inputEvents: LinkedBlockingQueue<InputEvent>,
    private val latestInputs: ConcurrentHashMap<InputFieldId, InputEvent>,
) : Runnable {
    @JvmField
    @Volatile
    var clientConnected = false

    @Volatile
    protected var closed = false

    /**
     * Waits for the next client: its name and connection, or null once closed.
     */
    protected abstract fun accept(): Pair<String, Closeable>?

    protected abstract fun outputOf(client: Closeable): OutputStream

    protected abstract fun onClient(client: Closeable?, name: String?)

    abstract fun close()

    override fun run() {
        while (!closed) {
            val (name, client) = try {
                accept() ?: break
            } catch (e: IOException) {
                if (!closed) logger.warn("Accept failed: ${e.message}")
                continue
            }
            serve(name, client)
        }
    }

    private fun serve(name: String, client: Closeable) {
        logger.info("Client connected: $name")
        try {
            val out = outputOf(client)
            // events told from here on are queued behind the latest inputs
            inputEvents.clear()
            clientConnected = true
            latestInputs.values.forEach { out.write(it.toLine()) }
            out.flush()
            onClient(client, name)
            while (!closed) {
                val event = inputEvents.poll(200, TimeUnit.MILLISECONDS) ?: continue
                out.write(event.toLine())
                out.flush()
            }
        } catch (e: IOException) {
            logger.info("Client gone: $name (${e.message})")
        } finally {
            clientConnected = false
            onClient(null, null)
            try {
                client.close()
            } catch (e: IOException) {
                // already closed
            }
        }
    }

    data class InputEvent(val timestamp: Long, val type: ControllerType, val field: InputFieldId, val value: Int) {
        fun toLine(): ByteArray = "$timestamp,$type,$field,$value\n".toByteArray()
    }

    class QueuedMessage(val text: String)

    enum class ControllerType { M2 }

    enum class InputFieldId {
        LeftVertical, LeftHorizontal, RightVertical, RightHorizontal, LeftDial, RightDial, FlightModeSwitch,
        GoHomeButtonDown, RecordButtonDown, ShutterButtonDown, PauseButtonDown, CustomButton1Down, CustomButton2Down,
        FiveDimensionLeft, FiveDimensionRight, FiveDimensionUp, FiveDimensionDown, FiveDimensionPressedMiddle,
    }
}
