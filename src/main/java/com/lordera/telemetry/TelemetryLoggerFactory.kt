/*
 * Creates a KLogger through LoggerFactory.logger, passing the DoNothing object as its argument.
 */
package com.lordera.telemetry

import lordera.std.logging.LoggerFactory
import mu.KLogger

internal object TelemetryLoggerFactory: Function0<KLogger> {

    override fun invoke(): KLogger {
        return LoggerFactory.logger(DoNothing)
    }
}
