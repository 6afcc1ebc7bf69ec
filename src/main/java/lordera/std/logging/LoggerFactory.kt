package lordera.std.logging

import mu.KLogger
import mu.KotlinLogging

/**
 * The loggers of the app. A lambda names its logger after the class or file it is written in, as
 * KotlinLogging does; the spellings below are one and the same factory.
 */
object LoggerFactory {
    fun logger(func: () -> Unit): KLogger = KotlinLogging.logger(func)

    fun create(func: () -> Unit): KLogger = logger(func)

    fun createLogger(func: () -> Unit): KLogger = logger(func)

    fun getLogger(func: () -> Unit): KLogger = logger(func)

    @JvmStatic
    fun getLogger(name: String): KLogger = KotlinLogging.logger(name)
}

fun getLogger(func: () -> Unit): KLogger = LoggerFactory.logger(func)
