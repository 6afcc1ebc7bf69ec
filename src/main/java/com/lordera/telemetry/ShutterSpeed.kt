package com.lordera.telemetry

/**
 * An exposure time of numerator / denominator seconds.
 */
data class ShutterSpeed(val numerator: Int, val denominator: Float)
