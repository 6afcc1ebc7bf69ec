/*
 * Supplies a logger from LoggerFactory.create each time it is invoked.
 */
package com.lordera.telemetry

import lordera.std.logging.LoggerFactory
import mu.KLogger

internal object LoggerProvider : () -> KLogger {
    override fun invoke() = LoggerFactory.create {  }
}
