/*
 * Records a flow of DataEnvelope messages as length-delimited entries in timestamped log files
 * under the app's telemetry directory. It switches to a fresh file when a VehicleConnectedEvent
 * arrives, and it deletes files older than the retention window every hour. runTelemetryLogger
 * starts child coroutines: one copies messages into a bounded channel, one runs cleanup, and one
 * turns connect events into a flag. The writer coroutine checks that flag before each write and
 * rotates the file when it is set.
 */
package com.lordera.telemetry

import android.annotation.SuppressLint
import android.content.Context
import lordera.std.events.CoreEvent
import lordera.std.events.VehicleConnectedEvent
import lordera.std.logging.LoggerFactory
import lordera.std.tools.closeQuietly
import lordera.std.tools.getExternalAppDir
import lordera.std.tools.runSafely
import lordera.std.tools.waitCancelAndThen
import com.lordera.messages.DataEnvelope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.minutes

/**
 * Shared-preferences key holding the name of the most recently chosen telemetry file.
 */
internal const val PREF_LAST_FILE_KEY = "TelemetryLogger.LastTelemetryFileName"
internal const val RETENTION_DAYS = 31L
private val loggerLazy = lazy { LoggerFactory.createLogger { } }
private val logger by loggerLazy

@SuppressLint("SimpleDateFormat")
private val fileNameDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss")

/**
 * Names have one-second resolution, so two calls within the same second produce the same name.
 */
private fun newTelemetryFileName() = "telemetry-${fileNameDateFormat.format(Date())}.log"

/**
 * Reuses the stored name unless none is stored or createNew is true. A new name is saved with
 * apply(), which writes asynchronously.
 */
internal fun getOrCreateTelemetryFile(context: Context, createNew: Boolean = false): File {
    val pref = context.getSharedPreferences("com.lordera.DataServer.PREFERENCES", Context.MODE_PRIVATE)
    val name = pref.getString(PREF_LAST_FILE_KEY, null)
    val filename = when {
        name == null || createNew -> newTelemetryFileName().also {
            val editor = pref.edit()
            editor.putString(PREF_LAST_FILE_KEY, it)
            editor.apply()
        }
        else -> name
    }

    return File(createTelemetryDir(context), filename)
}

/**
 * Writes incoming messages to a telemetry log file, starting a new file
 * whenever a vehicle connects, and periodically removes old log files.
 */
internal fun CoroutineScope.runTelemetryLogger(
        context: Context,
        coreEvents: Flow<CoreEvent>,
        messages: Flow<DataEnvelope>
) = launch {
    logger.info("Start ...")
    var telemetryFile = getOrCreateTelemetryFile(context, true)
    logger.info("Logging telemetry to: $telemetryFile")

    // When 1024 messages are pending, send drops the oldest instead of suspending, so slow disk
    // writes never block the upstream message flow.
    val channel = Channel<DataEnvelope>(capacity = 1024, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    launch { messages.collect { channel.send(it) } }
    // Cleanup runs once at startup, then every 60 minutes.
    launch { while (true) { deleteOldFiles(createTelemetryDir(context)); delay(60.minutes) } }

    val swapToNewFile = AtomicBoolean(false)

    // Listen to core events and switch to a new file when a vehicle connects
    launch {
        coreEvents.collect {
            if (it is VehicleConnectedEvent) {
                swapToNewFile.set(true)
            }
        }
    }

    var fileOut = telemetryFile.outputStream()

    // Opens the new stream before closing the old one, so fileOut is never left pointing at a
    // closed stream.
    fun rotateTelemetryFile() {
        telemetryFile = getOrCreateTelemetryFile(context, true)
        logger.info("Logging telemetry to: $telemetryFile")
        val toClose = fileOut
        fileOut = telemetryFile.outputStream()
        toClose.closeQuietly()
    }
    // Process my channel
    launch {
        for (message in channel) {
            try {
                if (swapToNewFile.get()) {
                    rotateTelemetryFile()
                    // The flag is cleared only after rotation succeeds. If rotation throws, the
                    // flag stays set and the next message retries it.
                    swapToNewFile.set(false)
                }
                message.writeDelimitedTo(fileOut)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.error("Failed to write telemetry log", e)
            }
        }
    }

    // fileOut is a captured var, so this closes whichever stream is current at that point.
    waitCancelAndThen { runSafely { fileOut.close() } }
}

internal fun createTelemetryDir(context: Context) = File(context.getExternalAppDir(), "telemetry").apply {
    if (!exists()) mkdirs()
}

internal fun deleteOldFiles(path: File) {
    val calendar: Calendar = Calendar.getInstance()
    calendar.time = Date()
    // Sets the cutoff 31 days before now. For example, a file last modified 32 days ago is
    // deleted.
    calendar.add(Calendar.DAY_OF_MONTH, -RETENTION_DAYS.toInt())
    val cutoff = calendar.timeInMillis

    // listFiles() returns null on an I/O error or a non-directory, and then nothing is deleted.
    // Failed deletes are ignored.
    path.listFiles()?.filter {it.lastModified() < cutoff }?.forEach {
        logger.info("Deleting old telemetry: ${it.name}")
        it.delete()
    }
}
