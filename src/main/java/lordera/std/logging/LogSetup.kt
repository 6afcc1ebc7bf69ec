package lordera.std.logging

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.FileAppender
import java.io.File
import java.util.UUID

/**
 * Sends the app's log to a file under the app's external folder, each line tagged with the machine id.
 */
object LogSetup {
    private const val APPENDER_NAME = "appLogFile"

    @JvmStatic
    fun getLogFilePath(externalDir: String): String = File(File(externalDir, "logs"), "app.log").absolutePath

    @JvmStatic
    fun setup(externalDir: String, machineUuid: UUID) {
        val context = org.slf4j.LoggerFactory.getILoggerFactory() as LoggerContext
        val encoder = PatternLayoutEncoder().apply {
            this.context = context
            pattern = "%d{ISO8601} $machineUuid [%thread] %-5level %logger - %msg%n"
            start()
        }
        val appender = FileAppender<ILoggingEvent>().apply {
            this.context = context
            name = APPENDER_NAME
            file = getLogFilePath(externalDir)
            this.encoder = encoder
            start()
        }
        val root = context.getLogger(Logger.ROOT_LOGGER_NAME)
        root.getAppender(APPENDER_NAME)?.stop()
        root.detachAppender(APPENDER_NAME)
        root.addAppender(appender)
    }
}
